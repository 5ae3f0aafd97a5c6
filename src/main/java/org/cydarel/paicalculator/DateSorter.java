/*
 * Sorts a list of row maps in place by their "date" value parsed as yyyy-MM-dd, oldest first when
 * ascending is true and newest first otherwise, then returns the same list object. A missing or
 * differently formatted date makes LocalDate.parse throw, and that exception ends the sort.
 */
package org.cydarel.paicalculator;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

public class DateSorter {
    public List<Map<String, String>> sortPointsByDate(List<Map<String, String>> points, boolean ascending) {
        // 定义日期格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        // 对列表进行排序
        points.sort((map1, map2) -> {
            String dateStr1 = map1.get("date");
            String dateStr2 = map2.get("date");

            // 解析日期字符串为 LocalDate 对象
            LocalDate date1 = LocalDate.parse(dateStr1, formatter);
            LocalDate date2 = LocalDate.parse(dateStr2, formatter);

            // 比较日期
            if (ascending) {
                // 升序排序
                return date1.compareTo(date2);
            } else {
                // 降序排序
                return date2.compareTo(date1);
            }
        });

        return points;
    }
}
