/*
 * Checks that ManualDispatchChatRules.parse turns a chat line into a Result of kind ORDER, CANCEL,
 * DETAILS or NONE, with mode, count, target point and target name filled in for orders.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ManualDispatchChatRulesTest {
    @Test
    void aFullOrderGivesModeCountPointAndTarget() {
        // The numeral 十二 is read as 12, 新兵 gives mode new, and comma separated coordinates parse.
        var order = ManualDispatchChatRules.parse("派十二名新兵到 100, 64, -20 进攻 北方心智");
        assertEquals(new ManualDispatchChatRules.Result(ManualDispatchChatRules.Kind.ORDER,
            "new", 12, 100, 64, -20, "北方心智"), order);
        // A digit count with space separated coordinates also parses, and 现有 gives mode existing.
        assertEquals("existing", ManualDispatchChatRules.parse("调动5个现有单位到 1 2 3 攻击 敌人").mode());
    }

    @Test
    void cancelQuestionsAndOtherChatAreNotOrders() {
        assertEquals(ManualDispatchChatRules.Kind.CANCEL, ManualDispatchChatRules.parse("请取消派遣").kind());
        // A question ending in ？, and a count of 300, both give DETAILS instead of ORDER.
        assertEquals(ManualDispatchChatRules.Kind.DETAILS,
            ManualDispatchChatRules.parse("能不能派5个新兵到 1 2 3 进攻 敌人？").kind());
        assertEquals(ManualDispatchChatRules.Kind.DETAILS,
            ManualDispatchChatRules.parse("派300个新兵到 1 2 3 进攻 敌人").kind());
        assertEquals(ManualDispatchChatRules.Kind.NONE, ManualDispatchChatRules.parse("今天天气不错").kind());
    }
}
