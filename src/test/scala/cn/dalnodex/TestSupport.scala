package cn.dalnodex

import _root_.java.io.ByteArrayOutputStream
import _root_.java.nio.charset.StandardCharsets.UTF_8
import _root_.java.nio.file.Files
import _root_.java.sql.DriverManager
import _root_.java.util.Properties

import cn.dalnodex.java.DAOUtil
import org.apache.spark.SparkContext

/** Helpers shared by the job tests. */
object TestSupport {

  /** Runs body with Console output captured (threads started inside inherit it) and returns it. */
  def captured(body: => Unit): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(body)
    out.toString("UTF-8")
  }

  /** The trimmed, non-empty lines of out. */
  def lines(out: String): List[String] = out.split("\n").map(_.trim).filter(_.nonEmpty).toList

  /** Waits up to seconds for the text that text() gives to contain every one of parts. */
  def awaitText(seconds: Int, parts: String*)(text: => String): String = {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!parts.forall(text.contains) && System.currentTimeMillis() < end) Thread.sleep(100)
    text
  }

  /** The tables that Dataset.show printed, each as its lines (header first) without spaces and borders. */
  def shownTables(out: String): List[List[String]] =
    out.split("\n\n").toList.map(_.split("\n").toList.filter(_.startsWith("|")).map(_.replace(" ", ""))).filter(_.nonEmpty)

  /** Stops the SparkContext that a job leaves running, so that the next job can start its own. */
  def stopSpark(): Unit = SparkContext.getOrCreate().stop()

  /** Writes lines to a file in a new temp folder and returns its path. */
  def inputFile(lines: Seq[String]): String = {
    val file = Files.createTempDirectory("job").resolve("records")
    Files.write(file, lines.mkString("\n").getBytes(UTF_8)).toString
  }

  /** args(0) for the jobs that read under /datum/szt/bus/ or /datum/szt/subway/: Hadoop takes the dots away. */
  def underDatum(path: String): String = "../../.." + path

  /** A bus card record of date (yyyy-MM-dd) and company. */
  def busRecord(date: String, company: String): String = s"1,10,0,巴士,${date}T08:12:00.000Z,$company,M2路"

  /** A metro card record of date, trade (地铁入站 or 地铁出站) and line name. */
  def metroRecord(date: String, trade: String, line: String): String = s"2,0,0,$trade,${date}T08:00:00.000Z,$line,罗湖"

  val busSample: Seq[String] = Seq.fill(3)(busRecord("2017-05-01", "巴士集团")) ++ Seq(busRecord("2017-05-01", "东部公交")) ++
    Seq.fill(2)(busRecord("2017-05-03", "巴士集团")) ++ Seq(busRecord("2017-05-03", "东部公交"))

  val metroSample: Seq[String] = Seq(metroRecord("2017-05-02", "地铁入站", "地铁一号线")) ++ Seq.fill(2)(metroRecord("2017-05-02", "地铁出站", "地铁一号线")) ++
    Seq(metroRecord("2017-05-03", "地铁入站", "地铁一号线"), metroRecord("2017-05-03", "地铁出站", "地铁一号线"), metroRecord("2017-05-03", "地铁入站", "地铁二号线"))

  /** Runs one statement with its parameters in db (bus_platform, metro or police_traffic). */
  def execute(db: String, sql: String, params: Any*): Unit = DAOUtil.executeUpdate(sys.props(db + ".url"), new Properties(), sql, params: _*)

  /** Empties table in db and inserts values, a row each, into its columns. */
  def seed(db: String, table: String, columns: String, values: Seq[Any]*): Unit = {
    execute(db, "truncate " + table)
    for (v <- values) execute(db, s"insert into $table ($columns) values (${v.map(_ => "?").mkString(",")})", v: _*)
  }

  /** The rows of a query in db, each as its columns joined with spaces. */
  def rows(db: String, sql: String): List[String] = {
    val conn = DriverManager.getConnection(sys.props(db + ".url"))
    try {
      val rs = conn.createStatement().executeQuery(sql)
      val n = rs.getMetaData.getColumnCount
      Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to n).map(r.getString).mkString(" ")).toList
    } finally conn.close()
  }
}
