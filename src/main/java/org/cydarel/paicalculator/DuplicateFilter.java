/*
 * Removes row maps whose TIMESTAMP value falls in a five-unit bucket already seen by this
 * instance, and remembers buckets across calls until clear is called. filterAndRemember walks the
 * input in order, so the first row in each bucket is kept and the rest are dropped. Rows with a
 * missing, blank or non-numeric TIMESTAMP are dropped too. addSeenTimestamps can pre-load buckets
 * so that matching rows are rejected on the next filter call, and the remaining methods inspect or
 * reset that shared set.
 */
package org.cydarel.paicalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 重复数据过滤器 - 按五秒级时间戳过滤重复数据，保存已见的五秒级时间戳
 */
public class DuplicateFilter {
    /**
     * Holds floored bucket starts, not raw timestamps. The set is synchronized and so is every
     * public method; the block in processList keeps each contains-then-add pair atomic.
     */
    private Set<Long> seenFiveSecondTimestamps;

    public DuplicateFilter() {
        this.seenFiveSecondTimestamps = Collections.synchronizedSet(new HashSet<>());
    }

    /**
     * 主过滤方法：接受heartRatesList输入，过滤重复数据，记住已见的五秒级时间戳
     * @param heartRatesList 输入的原始数据列表
     * @return 过滤后的数据列表（去除五秒级时间戳重复的数据）
     */
    public synchronized List<Map<String, String>> filterAndRemember(List<Map<String, String>> heartRatesList) {
        // 创建过滤后的列表
        List<Map<String, String>> filteredList = new ArrayList<>();

        if (heartRatesList == null) {
            return filteredList; // 返回空列表
        }

        // 处理所有输入列表
        processList(heartRatesList, filteredList);

        return filteredList;
    }

    /**
     * 处理单个列表并添加到输出列表
     */
    private void processList(List<Map<String, String>> inputList, List<Map<String, String>> outputList) {
        for (Map<String, String> data : inputList) {
            String timestampStr = data.get("TIMESTAMP");
            if (timestampStr != null && !timestampStr.trim().isEmpty()) {
                try {
                    // Trimmed before parsing, so " 1003 " counts. 1003 and 1004 both floor to
                    // 1000, so only the first reaches the output, while 1005 opens a new bucket.
                    // Kept rows are the same map objects as in the input.
                    long timestamp = Long.parseLong(timestampStr.trim());
                    long fiveSecondTimestamp = roundToFiveSeconds(timestamp);

                    // 检查是否已存在相同的五秒级时间戳
                    synchronized (seenFiveSecondTimestamps) {
                        if (!seenFiveSecondTimestamps.contains(fiveSecondTimestamp)) {
                             // 添加到输出列表
                            outputList.add(data);
                            // 记住这个五秒级时间戳
                            seenFiveSecondTimestamps.add(fiveSecondTimestamp);
                        }
                        // 如果已存在，跳过这个数据点
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效的时间戳格式
                }
            }
        }
    }

    /**
     * 将时间戳向下取整到五的倍数
     * @param timestamp 原始时间戳
     * @return 向下取整到五的倍数的时间戳
     */
    private long roundToFiveSeconds(long timestamp) {
        // Java integer division truncates toward zero, so 14 gives 10 and 15 gives 15, while -3
        // gives 0, the same as 3.
        return (timestamp / 5) * 5;
    }

    /**
     * 清空过滤器状态
     */
    public synchronized void clear() {
        seenFiveSecondTimestamps.clear();
    }

    /**
     * 获取当前存储的已见五秒级时间戳数量
     */
    public synchronized int getSeenTimestampCount() {
        return seenFiveSecondTimestamps.size();
    }

    /**
     * 检查特定时间戳是否已存在
     */
    public synchronized boolean hasSeenTimestamp(long timestamp) {
        return seenFiveSecondTimestamps.contains(roundToFiveSeconds(timestamp));
    }

    /**
     * 添加时间戳到已见集合
     */
    public synchronized void addSeenTimestamps(List<Long> timestamps) {
        if (timestamps != null) {
            for (Long timestamp : timestamps) {
                if (timestamp != null) {
                    seenFiveSecondTimestamps.add(roundToFiveSeconds(timestamp));
                }
            }
        }
    }

    /**
     * 获取已见的五秒级时间戳集合
     */
    public synchronized Set<Long> getSeenTimestamps() {
        return new HashSet<>(seenFiveSecondTimestamps); // 返回副本避免外部修改
    }
}
