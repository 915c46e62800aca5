package cn.dalnodex.java

import java.sql.DriverManager
import java.util.Properties

/**
  * 通过JDBC执行一条插入或更新语句
  */
object DAOUtil {

  //打开连接执行语句，无论成功与否都关闭语句和连接，返回影响的行数
  def executeUpdate(url: String, pro: Properties, sql: String): Int = {
    val conn = DriverManager.getConnection(url, pro)
    try {
      val stmt = conn.createStatement()
      try stmt.executeUpdate(sql)
      finally stmt.close()
    } finally conn.close()
  }
}
