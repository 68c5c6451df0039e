package com.quavobex.taole.utils.sorts

import android.util.Log

/**
 * 组合键排序工具类
 * 专门处理 prefix_bonus_xxx + prefix_global 的排序逻辑
 */
object CombinationSortUtils {
    
    private const val TAG = "CombinationSortUtils"
    
    /**
     * 根据key获取其在排序中的优先级
     * 返回值越小，优先级越高
     */
    fun getSortPriority(key: String): Int {
        
        // Lowercasing makes every test case-insensitive, so "SS1" and "ss1" get the same priority.
        val keyLower = key.lowercase()
        
        
        // Branch order decides, since the first match wins. "bonus_global" lacks "global_bonus"
        // and gets 1, and "global_last" gets 3, not 4.
        return when {
            // 1. 福福桃：包含 "bonus" 但不包含 "global_bonus"
            keyLower.contains("bonus") && !keyLower.contains("global_bonus") -> {
                Log.d(TAG, "福福桃优先级: $key")
                1
            }
            
            // 2. 福桃：bonus + global 组合，在福福桃之后
            keyLower.contains("bonus") && keyLower.contains("global_bonus") -> {
                Log.d(TAG, "福桃优先级: $key")
                2
            }
            
            // 3. Global：包含 "global" 但不包含 "bonus"
            keyLower.contains("global") && !keyLower.contains("bonus") -> {
                Log.d(TAG, "Global优先级: $key")
                3
            }
            
            // 4. Last：包含 "last"
            keyLower.contains("last") -> {
                Log.d(TAG, "Last优先级: $key")
                4
            }
            
            // 5. 字母S系列：S、SS、SSS等
            isLetterSType(keyLower) -> {
                Log.d(TAG, "字母S系列优先级: $key")
                5
            }
            
            // 6. 其他字母：a、b、c、d、e、f、g等（包括A、B、C等大写）
            isOtherLetterType(keyLower) -> {
                Log.d(TAG, "其他字母优先级: $key")
                6
            }
            
            // 7. 字母N系列：N、NN、NNN等
            isLetterNType(keyLower) -> {
                Log.d(TAG, "字母N系列优先级: $key")
                7
            }
            
            // 8. 其他情况：默认低优先级
            else -> {
                Log.d(TAG, "默认优先级: $key")
                8
            }
        }
    }
    
    /**
     * 判断是否为字母S系列
     * 格式：S、SS、SSS等，可带数字后缀如S1、SS1等
     */
    private fun isLetterSType(keyLower: String): Boolean {
        // 匹配纯S系列：^(s+)(\d*)$
        val sPattern = Regex("^(s+)(\\d*)$")
        return sPattern.matches(keyLower)
    }
    
    /**
     * 判断是否为其他字母类型
     * 包括a、b、c、d、e、f、g等（忽略大小写）
     */
    private fun isOtherLetterType(keyLower: String): Boolean {
        // find is unanchored and returns only the first run of letters plus the digits right after
        // it. "key_n" therefore gets 6, and "n_x" falls through to 8.
        val result = Regex("([a-zA-Z]+)(\\d*)").find(keyLower)
        if (result != null) {
            val letterPart = result.groupValues[1]
            // 排除已经处理过的特殊类型
            if (keyLower.contains("bonus") || keyLower.contains("global") || keyLower.contains("last")) {
                return false
            }
            // 排除S系列和N系列（这些在单独处理）
            if (letterPart.matches(Regex("s+")) || letterPart.matches(Regex("n+"))) {
                return false
            }
            // 其他字母类型（a、b、c、d等）
            return letterPart.matches(Regex("[a-z]+"))
        }
        return false
    }
    
    /**
     * 判断是否为字母N系列
     * 格式：N、NN、NNN等，可带数字后缀如N1、NN1等
     */
    private fun isLetterNType(keyLower: String): Boolean {
        // 匹配纯N系列：^(n+)(\d*)$
        val nPattern = Regex("^(n+)(\\d*)$")
        return nPattern.matches(keyLower)
    }
    
    /**
     * 提取key中的字母和数字部分，并忽略 bonus_ 前缀
     */
    private fun extractSortKey(key: String): String {
        val keyLower = key.lowercase()
        
        // 忽略 bonus_ 前缀，让排序基于实际的字母和数字部分
        return when {
            // Everything up to and including the last "bonus_" is removed, so "prefix_bonus_a"
            // gives "a".
            keyLower.contains("bonus_") -> keyLower.substringAfterLast("bonus_") // 移除 "bonus_" 及其前缀
            // Without "bonus_", everything up to and including the first "global_" is removed.
            keyLower.contains("global_") -> keyLower.substringAfter("global_")
            else -> keyLower
        }
    }
    
    /**
     * 同优先级内的排序逻辑：先按字典序比较字母部分，再按数字
     */
    private fun compareByLetterAndNumber(key1: String, key2: String): Int {
        val keyPart1 = extractSortKey(key1)
        val keyPart2 = extractSortKey(key2)
        
        // Only the first letter run and its digits are compared. "prefix_bonus_a" and
        // "prefix_bonus_b" yield "a" and "b" after the prefix is removed.
        val pattern = Regex("([a-zA-Z]+)(\\d*)")
        val matches1 = pattern.find(keyPart1)
        val matches2 = pattern.find(keyPart2)
        
        if (matches1 != null && matches2 != null) {
            val letter1 = matches1.groupValues[1]
            // Missing digits, and digits too large for Int, become 0, so "a" and "a0" tie.
            val number1 = matches1.groupValues[2].toIntOrNull() ?: 0
            
            val letter2 = matches2.groupValues[1]
            val number2 = matches2.groupValues[2].toIntOrNull() ?: 0
            
            // 特殊处理：字母S系列 - SS总是在S之前
            val isSType1 = letter1.matches(Regex("s+"))
            val isSType2 = letter2.matches(Regex("s+"))
            
            // A pure run of s comes before any other letter run that starts with s.
            if (isSType1 != isSType2 && letter1.startsWith("s") && letter2.startsWith("s")) {
                return if (isSType1) -1 else 1
            }
            if (isSType1 && isSType2) {
                // 都是S系列，比较S的个数，个数多的排在前面
                val countComparison = letter2.length.compareTo(letter1.length)
                if (countComparison != 0) {
                    return countComparison
                }
                // 个数相同，比较数字后缀
                return number1.compareTo(number2)
            }
            
            // 特殊处理：字母N系列 - NN总是在N之前
            val isNType1 = letter1.matches(Regex("n+"))
            val isNType2 = letter2.matches(Regex("n+"))
            
            // A pure run of n comes before any other letter run that starts with n.
            if (isNType1 != isNType2 && letter1.startsWith("n") && letter2.startsWith("n")) {
                return if (isNType1) -1 else 1
            }
            if (isNType1 && isNType2) {
                // 都是N系列，比较N的个数，个数多的排在前面
                val countComparison = letter2.length.compareTo(letter1.length)
                if (countComparison != 0) {
                    return countComparison
                }
                // 个数相同，比较数字后缀
                return number1.compareTo(number2)
            }
            
            // 按字典序比较字母部分，即使字母部分相同，也要比较数字部分
            val letterComparison = letter1.compareTo(letter2)
            if (letterComparison != 0) {
                return letterComparison
            }
            
            // 字母部分相同时，比较数字部分
            return number1.compareTo(number2)
        }
        
        // 如果无法解析，按普通字符串比较
        return keyPart1.compareTo(keyPart2)
    }
    
    /**
     * 对Map的键值对进行排序
     * @param entries Map的entrySet
     * @return 排序后的键值对列表
     */
    fun <T> sortMapEntries(entries: Set<Map.Entry<String, T>>): List<Map.Entry<String, T>> {
        val customComparator = createCustomComparator()
        
        // sortedWith is stable, so keys that compare equal keep the set's iteration order.
        return entries.sortedWith(Comparator { entry1, entry2 ->
            customComparator.compare(entry1.key, entry2.key)
        })
    }
    
    /**
     * 按优先级分组排序：先按优先级分组，每组内按字母数字排序
     * @param entries Map的entrySet
     * @return 排序后的键值对列表
     */
    fun <T> sortMapEntriesByPriority(entries: Set<Map.Entry<String, T>>): List<Map.Entry<String, T>> {
        val result = mutableListOf<Map.Entry<String, T>>()
        val customComparator = createCustomComparator()
        
        // 按优先级分组
        val priorityGroups = entries.groupBy { entry ->
            val priority = getSortPriority(entry.key)
            priority
        }
        
        // 按优先级顺序处理每个组
        for (priority in 1..8) {
            val group = priorityGroups[priority]
            if (group != null) {
                // 组内按字母数字排序
                val sortedGroup = group.sortedWith(Comparator { entry1, entry2 ->
                    customComparator.compare(entry1.key, entry2.key)
                })
                result.addAll(sortedGroup)
                
                // 调试信息
                val groupKeys = sortedGroup.map { it.key }
                Log.d(TAG, "优先级${priority}组: $groupKeys")
            }
        }
        
        return result
    }
    
    /**
     * 自定义排序比较器：按优先级排序，再按字母数字排序
     * 优先级排序：福福桃 → 福桃 → Global → Last → 字母S系列 → 其他字母 → 字母N系列 → 其他
     * 然后才是：字母优先，再数字
     */
    fun createCustomComparator(): Comparator<String> {
        return Comparator { key1, key2 ->
            val priority1 = getSortPriority(key1)
            val priority2 = getSortPriority(key2)
            
            // 先按业务优先级排序
            if (priority1 != priority2) {
                return@Comparator priority1.compareTo(priority2)
            }
            
            // 同优先级内，按字母数字排序
            compareByLetterAndNumber(key1, key2)
        }
    }
}
