/*
 * Origins a request can be tagged with; no behavior is attached here.
 */
package com.sx.sporeaimod.ai;

/** AI 请求的来源。 */
public enum AIRequestSource {
    PLAYER_CHAT,
    WAR_COMMAND,
    WAR_STRATEGY
}
