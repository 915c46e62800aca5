package cn.dalnodex.day5

/**
  *地铁的月流量统计
  */
object metro_monthly_flow {

}
