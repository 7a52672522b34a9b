/*
 * Splits text into UCS-2 big-endian concatenated-SMS parts of at most 140 bytes. Each part starts
 * with a six-byte header: 05 00 03, a random reference shared by all parts, the total and the
 * 1-based part number, then up to 134 bytes of text. The getMsgContent overloads hold the class
 * lock while they count parts into the static msgCount, fill them through combinMsgContent and
 * reset the count with realese. getMsgCount does the same count with a local variable.
 */
package cn.com.talrolor.util;

import java.io.UnsupportedEncodingException;

public class SPLongMsgTool {
    private static byte[] LONG_MESSAGE_HEADER = {0x05, 0x00, 0x03};
    /**
     * 6 bytes, leaving 140 - 6 = 134 bytes, or 67 BMP characters, of text per part.
     */
    private static int BASIC_LENGTH = LONG_MESSAGE_HEADER.length + 3;// header + msgId + tots + sn
    /**
     * Shared across calls; it holds a part count only inside a synchronized getMsgContent call and
     * is back to 1 afterwards.
     */
    private static byte msgCount = 1;// 消息条数
    private static int MAX_MSG_LENGTH = 140;// 短信内容长度

    public static synchronized byte[][] getMsgContent(String text) {
        byte[] text_ = UCS2Encoding(text);
        // Part count is 1 + (bytes - 1) / 134: 67 characters (134 bytes) give 1, 68 characters
        // (136 bytes) give 2; empty text gives 1 because -1 / 134 truncates to 0, and null text
        // throws at length.
        msgCount += (text_.length - 1) / (MAX_MSG_LENGTH - BASIC_LENGTH);
        byte[][] msgContent = new byte[msgCount][MAX_MSG_LENGTH];
        msgContent = combinMsgContent(msgContent, text_);
        realese();
        return msgContent;
    }

    public static synchronized byte[][] getMsgContent(String text, String sign) {

        byte[] text_ = UCS2Encoding(text);
        byte[] sign_ = UCS2Encoding(sign);
        // UnicodeBigUnmarked writes no byte-order mark, so the separately encoded sign can be
        // appended byte for byte after the text; a null sign throws at sign_.length.
        byte[] new_text_ = new byte[text_.length + sign_.length];
        System.arraycopy(text_, 0, new_text_, 0, text_.length);
        System.arraycopy(sign_, 0, new_text_, text_.length, sign_.length);
        msgCount += (new_text_.length - 1) / (MAX_MSG_LENGTH - BASIC_LENGTH);
        byte[][] msgContent = new byte[msgCount][MAX_MSG_LENGTH];
        msgContent = combinMsgContent(msgContent, new_text_);
        realese();
        return msgContent;
    }

    public static byte[][] combinMsgContent(byte[][] msgContent, byte[] text) {
        int splitLength = MAX_MSG_LENGTH - BASIC_LENGTH;//截取长度:MAX_MSG_LENGTH = BASIC_LENGTH + 短信内容
        int allLength = text.length;//短信内容总长度
        // One reference byte from 0 to 254 for the whole message, repeated in every part so a
        // handset can group them.
        byte[] msgId = {(byte) (Math.random() * 255)};//消息流水ID
        for (int i = 0; i < msgContent.length; i++) {
            int begin = i * splitLength;//开始位置
            int lang = 0;//本次长度
            // Only the part that would run past the end of the text is reallocated to lang + 6
            // bytes; full parts keep the 140-byte rows, e.g. 136 bytes of text give parts of 140
            // and 8 bytes.
            if (begin + splitLength > allLength) {
                lang = allLength - begin;
                msgContent[i] = new byte[lang + BASIC_LENGTH];
            } else {
                lang = splitLength;
            }//长短信的头部放到短信内容[5, 0, 3, msgId, tots, sn]
            System.arraycopy(LONG_MESSAGE_HEADER, 0, msgContent[i], 0, LONG_MESSAGE_HEADER.length);//长短信头
            System.arraycopy(msgId, 0, msgContent[i], LONG_MESSAGE_HEADER.length, 1);
            // msgContent.length is written as the total, so a caller passing its own array must
            // size it with the same count.
            System.arraycopy(SpvMessageUtility.intToBytes(msgContent.length, 1), 0, msgContent[i], LONG_MESSAGE_HEADER.length + 1, 1);//共几条
            System.arraycopy(SpvMessageUtility.intToBytes(i + 1, 1), 0, msgContent[i], LONG_MESSAGE_HEADER.length + 2, 1);//第几条
            System.arraycopy(text, begin, msgContent[i], LONG_MESSAGE_HEADER.length + 3, lang);//内容体
        }
        return msgContent;
    }

    private static byte[] GBKEncoding(String s) {
        if (null != s) {
            try {
                return s.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }


    public static byte[] UCS2Encoding(String s) {
        if (null != s) {
            try {
                // Two bytes per BMP character and no byte-order mark; null input returns null.
                return s.getBytes("UnicodeBigUnmarked");//UnicodeBigUnmarked使用大端在unicode字符集中对字符串进行编码
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private static void realese() {
        msgCount = 1;
    }

    public static int getMsgCount(String text) {
        byte[] text_ = UCS2Encoding(text);
        // A local count, so this method needs no lock and leaves the static msgCount alone.
        int msgCount = 1;
        msgCount += (text_.length - 1) / (MAX_MSG_LENGTH - BASIC_LENGTH);
        return msgCount;
    }

    public static void main(String[] args) {
        String str = "信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A信息测试A12345678";

        byte[][] conArr = SPLongMsgTool.getMsgContent(str);
        System.out.println(conArr.length);
    }
}
