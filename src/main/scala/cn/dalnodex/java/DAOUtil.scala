/*
 * Runs one parameterised statement on a connection opened for that call alone and returns its
 * update count; TestSupport.execute, used by every seed and truncate in the tests, calls it.
 */
package cn.dalnodex.java

import java.sql.{DriverManager, Types}
import java.util.Properties

/**
  * 通过JDBC执行一条插入或更新语句
  */
object DAOUtil {

  //打开连接，按顺序绑定参数执行语句，无论成功与否都关闭语句和连接，返回影响的行数
  //字符串参数以Types.OTHER绑定，由PostgreSQL按列推断类型，"yyyy-MM-dd"字符串可写入date列
  def executeUpdate(url: String, pro: Properties, sql: String, params: Any*): Int = {
    val conn = DriverManager.getConnection(url, pro)
    try {
      val ps = conn.prepareStatement(sql)
      try {
        // JDBC parameter indexes start at 1, hence i + 1.
        params.zipWithIndex.foreach {
          case (p: String, i) => ps.setObject(i + 1, p, Types.OTHER)
          case (p, i) => ps.setObject(i + 1, p)
        }
        ps.executeUpdate()
      } finally ps.close()
    } finally conn.close()
  }
}
