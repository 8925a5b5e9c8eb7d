package com.example.ctrl891.model

// 外部返回状态
data class AUDIO_OUT_STATE(
    override val cmd: String = "AUDIO_OUT_STATE",
    val audioDeviceName: String? = null,
    val connected: Boolean
) : CatCommand
