/*
 * A plain mutable bean for one fee line; the fields start as "" and "0", so getters return
 * non-null values until a setter stores null.
 */
package com.evsatro.runfast.model;

/**
 * 费用明细的一项。type "-1" 为小费。Java bean：Kotlin 代码按名调用 setType 等 setter。
 */
public class PayFeeDetail {
    private String type = "";
    private String type_desc = "";
    private String money = "0";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType_desc() {
        return type_desc;
    }

    public void setType_desc(String type_desc) {
        this.type_desc = type_desc;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }
}
