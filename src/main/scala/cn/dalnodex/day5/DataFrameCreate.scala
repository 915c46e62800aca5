/*
 * Reads a JSON file into a DataFrame, then prints the whole frame, the name column, each name with
 * age plus one, the rows with age up to 18, and a count per age.
 */
package cn.dalnodex.day5

import org.apache.spark.sql.SQLContext
import org.apache.spark.{SparkConf, SparkContext}

/**
  * DataFrame创建
  */
object DataFrameCreate extends App{
  val conf = new SparkConf()
    .setAppName("DataFrameCreate")
    .setMaster("local")
  val sc = new SparkContext(conf)

  //创建sqlcontext
  val sqlContext = new SQLContext(sc)

  //json
  val df = sqlContext.read.json(sys.props.getOrElse("input", "D:\\scala_mycode\\student.json")+args(0))

  //show方法展示内容
  df.show()

  //select
  df.select("name").show()
  df.select(df("name"),df("age")+1).show()
  // A row whose age is null is dropped here.
  df.filter(df("age")<=18).show()
  df.groupBy("age").count().show()

}
