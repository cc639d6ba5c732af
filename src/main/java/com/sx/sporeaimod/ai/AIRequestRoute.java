package com.sx.sporeaimod.ai;

/** 单次 AI 请求的路线。 */
public enum AIRequestRoute {
    DIALOGUE,
    ACTION,
    META,
    WAR_STRATEGY
}
