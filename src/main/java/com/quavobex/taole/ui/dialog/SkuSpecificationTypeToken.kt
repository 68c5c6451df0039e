package com.quavobex.taole.ui.dialog

import com.google.gson.reflect.TypeToken

/**
 * Gson TypeToken 类，用于正确解析 Map<String, String> 类型
 */
class SkuSpecificationTypeToken : TypeToken<Map<String, String>>()
