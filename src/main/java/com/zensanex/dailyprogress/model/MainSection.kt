/*
 * Lists the top-level sections in declaration order, each with a Chinese display label.
 */
package com.zensanex.dailyprogress.model

enum class MainSection(val label: String) {
    TODAY("今日"),
    ENGLISH("英语"),
    EXAM("考研"),
    WORKOUT("训练"),
    DIET("饮食"),
    PROGRESS("进度")
}
