/*
 * Builds an RDD of four (score, name) pairs in one local partition, sorts it by score in
 * descending order and prints each pair as "score: name".
 */
package cn.dalnodex.day4
import org.apache.spark.{SparkConf, SparkContext}

object sortByKey extends App {

  val conf =  new SparkConf().setAppName("sortByKey").setMaster("local");
  val sc = new SparkContext(conf);

  val scoreList = Array(Tuple2(65,"leo"),
                        Tuple2(50,"tom"),
                        Tuple2(100,"marry"),
                        Tuple2(85,"jack"));
  /**
   * A single partition keeps the printed order the same as the sorted order.
   */
  val scores = sc.parallelize(scoreList,1);
  //倒排序
  val sortedScores = scores.sortByKey(false);

  sortedScores.foreach(studentScore => println(studentScore._1+": "+studentScore._2));

}
