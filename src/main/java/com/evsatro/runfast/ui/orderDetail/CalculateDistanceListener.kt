/*
 * Turns a riding-route search result into a map marker at a fixed target and passes it to the
 * callback. Only ride searches are handled: the bus, drive and walk callbacks do nothing, so the
 * callback never fires for those route types. When a ride path exists, the marker label is the
 * description followed by the first path's distance. On an error code, null paths or an empty path
 * list, the label is empty.
 */
package com.evsatro.runfast.ui.orderDetail

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.AMapException
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.evsatro.runfast.map.marker.MarkerOptionsGenerator
import com.evsatro.runfast.utils.CommonUtils

class CalculateDistanceListener(
    private val callBack: (MarkerOptions) -> Unit,
    private val activity: OrderDetailActivity,
    private val icon: Int,
    private val target: LatLng,
    private val desc: String
) : RouteSearch.OnRouteSearchListener {
    override fun onBusRouteSearched(p0: BusRouteResult?, p1: Int) {

    }

    override fun onDriveRouteSearched(p0: DriveRouteResult?, p1: Int) {
    }

    override fun onWalkRouteSearched(p0: WalkRouteResult?, p1: Int) {

    }

    override fun onRideRouteSearched(rideRouteResult: RideRouteResult?, errorCode: Int) {
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (rideRouteResult?.paths != null) {
                if (rideRouteResult.paths.size > 0) {
                    // Only the first path is used, and its distance goes through
                    // CommonUtils.calcDistance to form the label suffix.
                    val distance = CommonUtils.calcDistance(rideRouteResult.paths[0].distance)
                    callBack(
                        MarkerOptionsGenerator.generate(
                            activity, desc + distance, icon
                        ).position(target)
                    )
                } else {
                    callBack(
                        MarkerOptionsGenerator.generate(
                            activity, "", icon
                        ).position(target)
                    )
                }
            } else {
                callBack(
                    MarkerOptionsGenerator.generate(
                        activity, "", icon
                    ).position(target)
                )
            }
        } else {
            // A failed search still yields a marker, just with an empty label, so every ride
            // search result reaches the callback exactly once.
            callBack(
                MarkerOptionsGenerator.generate(
                    activity, "", icon
                ).position(target)
            )
        }
    }

}
