package com.alteria.app.data

// 提问卡片的作答：选中的选项 + 自由补充的文字。
data class QuestionAnswer(val selected: List<String> = emptyList(), val custom: String = "")
