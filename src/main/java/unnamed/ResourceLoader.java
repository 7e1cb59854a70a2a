/*
 * Static helpers for reading length-prefixed little-endian UTF-16 strings from data streams,
 * opening resources as DataInputStreams and closing them without throwing, splitting text on one
 * character, and drawing outlined glyphs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 通用输入助手，统一处理资源读取和轻量文本工具方法。
 */
public class ResourceLoader {

    /**
     * 读取以单字节长度开头的UTF-16字符串；若首字节为0xFF，则跳过一个字节后再读取长度。
     */
    public final static String readPackedString(DataInputStream in) throws IOException {
        // The prefix is a byte count, so it is halved into a character count; e.g. bytes 04 41 00
        // 42 00 give 2 characters, "AB".
        int len = in.readUnsignedByte();
        if(len == 0xFF) {
            in.readByte();
            len = in.readUnsignedByte();
        }
        len = len >> 1;
        StringBuffer sb = new StringBuffer();
        int i=-1;
        while(++i<len) {
            // The low byte comes first, then the high byte shifted left by 8.
            sb.append((char)(in.read()|in.read()<<8));
        }
        return sb.toString();
    }
    
    /**
     * 读取以两字节长度开头的UTF-16字符串。
     */
    public final static String readUtf16String(DataInputStream in) throws IOException {
        short len = in.readShort();
        // A prefix equal to either byte-order-mark value is skipped, and the next short is taken
        // as the byte count.
        if(len == (short) 0xFFFE || len == (short) 0xFEFF) {
            len = in.readShort();
        }
        len = (short)(len >> 1);
        StringBuffer sb = new StringBuffer();
        int i=-1;
        while(++i<len) {
            sb.append((char)(in.read()|in.read()<<8));            
        }
        return sb.toString();
    }
    
    /**
     * 打开classpath资源并包装成DataInputStream。
     */
    public final static DataInputStream openResource(String resourceFilename) {
        // Returns null, not an exception, when the resource is not found.
        InputStream s = resourceFilename.getClass().getResourceAsStream(resourceFilename);
        return s == null ? null : new DataInputStream(s);
    }
    
    /**
     * 安全关闭资源输入流，忽略关闭时产生的异常。
     */
    public final static void closeQuietly(DataInputStream input) {
        try {
            if(input != null) {
                input.close();
                input = null;
            }
        }catch( Exception ex ) {
            
        }
    }
    
    /**
     * 轻量的split实现，按单个字符切分字符串。
     */
    public static String[] split(String s, char delim) {
        if(s == null) return null;
        
        Vector vString = new Vector();
        StringBuffer strBuf = new StringBuffer();
        // Every delimiter closes a field, so empty fields are kept: "a,,b" gives {"a","","b"},
        // "a," gives {"a",""}, and "" gives {""}.
        for(int i = 0; i < s.length(); i++) {
            if(s.charAt(i) == delim) {
                vString.addElement(strBuf.toString());
                strBuf.delete(0, strBuf.toString().length());
                if(s.charAt(i) != delim) strBuf.append(s.charAt(i));
            }
            else {
                strBuf.append(s.charAt(i));
            }
        }
        vString.addElement(strBuf.toString());
        String[] resultArray = new String[vString.size()];
        vString.copyInto(resultArray);
        return resultArray;
    }

    /**
     * 以描边加填充的方式绘制单个字符。
     */
    public static final void drawOutlinedChar(Graphics g, char ch, int x, int y, int strokeColor, int fillColor, int anchor) {
        // The stroke colour is drawn at the four one-pixel neighbours first, so the fill drawn
        // last at the exact position sits on top of it.
        g.setColor(strokeColor);
        g.drawChar(ch, x + 1, y, anchor);
        g.drawChar(ch, x - 1, y, anchor);
        g.drawChar(ch, x, y - 1, anchor);
        g.drawChar(ch, x, y + 1, anchor);

        g.setColor(fillColor);
        g.drawChar(ch, x, y, anchor);
    }
}
