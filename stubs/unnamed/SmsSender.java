package unnamed;

import LorveDor.Ast2Game.GameLet;

/**
 * Stand-in for the premium SMS billing service: no message is sent and every purchase answers
 * unpaid.
 */
public class SmsSender {
    public SmsSender(GameLet game) {
    }

    public boolean sendSms(int code) {
        return false;
    }
}
