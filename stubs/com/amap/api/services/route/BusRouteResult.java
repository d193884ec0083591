// Stand-in for AMap search SDK's BusRouteResult (com.amap.api.services.route): the stand-in plans ride routes only.
package com.amap.api.services.route;

public class BusRouteResult {}
