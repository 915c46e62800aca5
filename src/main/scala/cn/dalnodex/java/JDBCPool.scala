/*
 * Shares one lazily built connection pool for the metro database. Each executeUpdate reuses a
 * queued connection or opens a new one, runs its statement and queues the connection again.
 */
package cn.dalnodex.java

import java.sql.{Connection, DriverManager}
import java.util.Properties
import java.util.concurrent.ConcurrentLinkedQueue

/**
  * metro库的JDBC连接池，全局唯一
  */
class JDBCPool private {
  private val url = sys.props.getOrElse("metro.url", "jdbc:postgresql://192.168.40.113:5432/metro")
  private val pro = new Properties()
  pro.setProperty("user", "db_user")
  pro.setProperty("password", "<password>")
  private val free = new ConcurrentLinkedQueue[Connection]()

  //取一个空闲连接(没有则新建)，按顺序绑定参数执行更新，再把连接还回池中
  def executeUpdate(sql: String, params: Array[AnyRef]): Int = {
    // poll gives null on an empty queue, which Option turns into a new connection.
    val conn = Option(free.poll()).getOrElse(DriverManager.getConnection(url, pro))
    try {
      val ps = conn.prepareStatement(sql)
      try {
        for (i <- params.indices) ps.setObject(i + 1, params(i))
        ps.executeUpdate()
      } finally ps.close()
    } finally free.offer(conn)
  }
}

object JDBCPool {
  private lazy val instance = new JDBCPool

  def getInstance(): JDBCPool = instance
}
