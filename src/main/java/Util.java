/*
 * Static helpers for drawing and storage: image loading, drawing one cell of a sprite sheet,
 * outlined text, text with inline color markers, text wrapping, string substitution, and saving
 * one string per RecordStore. The marker characters #, $, * and / are shared by wrapText, which
 * carries the active one across wrapped lines, and drawColoredText, which turns them into color
 * changes through the static textColor and shadowColor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Util {
    /**
     * Current fill and outline colors for drawColoredText, changed by applyColorCode and reset to
     * these defaults at the end of each call.
     */
    public static int textColor = 16777215;
    public static int shadowColor = 3815737;

    /**
     * Scans back from the end for the last '/' and returns everything before it: "a/b/c.png" gives
     * "a/b". With no slash, or a slash only at index 0, the result is the empty string.
     */
    static String parentPath(String tmpPath) {
        int pos = tmpPath.length() - 1;

        int i;
        for (i = tmpPath.length(); !tmpPath.substring(pos, i).equals("/"); tmpPath.substring(pos, i)) {
            --i;
            if (--pos < 0) {
                break;
            }
        }

        String s = "";
        if (pos > 0) {
            s = tmpPath.substring(0, pos);
        }

        return s;
    }

    /**
     * An image already loaded is returned as is; otherwise it is created from the resource path,
     * and on failure the path and an error message are printed and null is returned.
     */
    public static Image loadImage(Image p, String path) {
        if (p != null) {
            return p;
        }

        try {
            p = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("path ====" + path);
            System.out.println("图片加载错误！");
        }

        return p;
    }

    /**
     * Draws cell index of a sheet laid out in rows of image width / w cells, by clipping to the
     * cell and offsetting the whole image. With width 64, w 16 there are 4 columns, so index 5 is
     * column 1, row 1, and the image is drawn 16 left and h up. The clip is then reset to the full
     * canvas.
     */
    public static void drawTiled(GameCanvas instance, Graphics g, Image image, int x, int y, int w, int h, int index) {
        int numCols = image.getWidth() / w;
        g.setClip(x, y, w, h);
        int dx = x - index % numCols * w;
        int dy = y - index / numCols * h;
        int anchor = 0;
        g.drawImage(image, x - index % numCols * w, y - index / numCols * h, anchor);
        g.setClip(0, 0, instance.getWidth(), instance.getHeight());
    }

    public static int randomInt(Random rand, int max) {
        // Masking the sign bit keeps the result in 0 to max - 1; a null Random gives -1, and max
        // must be positive or the modulo throws.
        return rand != null ? (rand.nextInt() & Integer.MAX_VALUE) % max : -1;
    }

    /**
     * Maps horizontal and vertical flip flags to MIDP Sprite transforms: x alone gives
     * TRANS_MIRROR (2), y alone TRANS_MIRROR_ROT180 (1), both TRANS_ROT180 (3); anything else
     * gives TRANS_NONE.
     */
    public static byte flipTransform(int x, int y) {
        int result = 0;
        if (x == 0 && y == 0) {
            result = 0;
        } else if (x == 1 && y == 0) {
            result = 2;
        } else if (x == 0 && y == 1) {
            result = 1;
        } else if (x == 1 && y == 1) {
            result = 3;
        }

        return (byte) result;
    }

    /**
     * Replaces every occurrence of s2 with s3, resuming the search after the inserted text so a
     * replacement containing s2 is not rescanned: "a-b" with "-" to "--" gives "a--b".
     */
    static String replaceAll(String v1, String s2, String s3) {
        boolean pos = false;
        int i = 0;

        while (i != -1) {
            i = v1.indexOf(s2, i);
            if (i != -1) {
                int tmpPos = i + s2.length();
                v1 = String.valueOf(String.valueOf((new StringBuffer(String.valueOf(String.valueOf(v1.substring(0, i))))).append(s3).append(v1.substring(tmpPos, v1.length()))));
                // continue searching after the inserted text
                i += s3.length();
            }
        }

        return v1;
    }

    public static void drawRegion(Graphics g, Image img, int src_x, int src_y, int w, int h, int trans, int x, int y, int anchor) {
        g.drawRegion(img, src_x, src_y, w, h, trans, x, y, anchor);
    }

    /**
     * Forwards x as the transform, x_src and y_src as the destination point, src_x, src_y, w and h
     * as the source rectangle, and trans as the anchor.
     */
    public static void drawRegionAt(Graphics g, int x, Image img, int x_src, int y_src, int src_x, int src_y, int w, int h, int trans) {
        drawRegion(g, img, src_x, src_y, w, h, x, x_src, y_src, trans);
    }

    /**
     * Splits text into lines no wider than IntValue pixels, measuring each character with
     * GameCanvas.font. Returns null for empty input.
     */
    static String[] wrapText(String g, int IntValue, GameCanvas canvas) {
        int roauCount = GameCanvas.font.stringWidth(g) / IntValue;
        Vector tagVec = new Vector();
        String markTag = null;
        String[] str = (String[]) null;
        String tmpTag = null;
        if (g.length() > 0) {
            tmpTag = g.substring(0, 1);
            // A marker only counts here if it is the first character; when it is, wrapped lines
            // get no carried-marker prefix.
            if (!tmpTag.equals("#") && !tmpTag.equals("$") && !tmpTag.equals("*")) {
                tmpTag = null;
            }
        }

        do {
            String rLine = "";
            String tmp = "";
            int strWidth = 0;
            // Carries the active color marker into a continuation line; the prefix is not counted
            // in strWidth.
            if (markTag != null && tmpTag == null) {
                rLine = String.valueOf(String.valueOf(markTag)).concat(String.valueOf(String.valueOf(rLine)));
            }

            while (g.length() > 0) {
                String e = rLine;
                tmp = g.substring(0, 1);
                if (tmp.equals("#")) {
                    markTag = tmp;
                } else if (tmp.equals("$")) {
                    markTag = tmp;
                } else if (tmp.equals("*")) {
                    markTag = tmp;
                } else if (tmp.equals("/")) {
                    markTag = null;
                } else if (tmp.equals("&")) {
                    g = g.substring(1, g.length());
                    if (!rLine.equals("")) {
                        tagVec.addElement(rLine);
                        rLine = "";
                        tmp = "";
                        strWidth = 0;
                    }
                    continue;
                }

                tmp = g.substring(0, 1);
                rLine = String.valueOf(String.valueOf(rLine)).concat(String.valueOf(String.valueOf(tmp)));
                strWidth += GameCanvas.font.stringWidth(tmp);
                // The character that overflows is not consumed: the line reverts to before it and
                // the character starts the next line. Markers are appended and measured like any
                // other character.
                if (strWidth > IntValue) {
                    rLine = e;
                    break;
                }

                g = g.substring(1, g.length());
            }

            if (!rLine.equals("")) {
                tagVec.addElement(rLine);
            }
        } while (g.length() > 0);

        if (tagVec.size() > 0) {
            str = new String[tagVec.size()];
            tagVec.copyInto(str);
        }

        tmpTag = null;
        return str;
    }

    /**
     * Draws the text at the four diagonal one-pixel offsets in the outline color, then once on top
     * in the fill color.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int fillColor, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(s, x, y, anchor);
    }

    /**
     * The RGB-component variant sets the Font passed as anchor for the call and restores the
     * previous font afterwards; lineHeight is what is passed as the drawString anchor.
     */
    public static void drawOutlinedStringFont(Graphics g, String s, int x, int y, int fillColorR, int fillColorG, int fillColorB, int outlineColorR, int outlineColorG, int outlineColorB, Font anchor, int lineHeight) {
        Font oldFont = g.getFont();
        g.setFont(anchor);
        g.setColor(outlineColorR, outlineColorG, outlineColorB);
        g.drawString(s, x - 1, y - 1, lineHeight);
        g.drawString(s, x - 1, y + 1, lineHeight);
        g.drawString(s, x + 1, y - 1, lineHeight);
        g.drawString(s, x + 1, y + 1, lineHeight);
        g.setColor(fillColorR, fillColorG, fillColorB);
        g.drawString(s, x, y, lineHeight);
        g.setFont(oldFont);
    }

    /**
     * Text without markers is drawn in one call; otherwise each character is drawn separately,
     * markers only change the colors and are not drawn, and dx advances by each drawn character's
     * width. Colors and the Graphics color are restored afterwards.
     */
    static void drawColoredText(GameCanvas gc, Graphics g, String s, int x, int y, int anchor) {
        int oldColor = g.getColor();
        if (s.indexOf("#") == -1 && s.indexOf("$") == -1 && s.indexOf("*") == -1 && s.indexOf("/") == -1) {
            drawOutlinedString(g, s, x, y, textColor, shadowColor, anchor);
        } else {
            int strLen = s.length();
            int dx = x;

            for (int i = 0; i < strLen; ++i) {
                String tmpS = s.substring(i, i + 1);
                if (!applyColorCode(g, tmpS, oldColor)) {
                    drawOutlinedString(g, tmpS, dx, y, textColor, shadowColor, anchor);
                    dx += GameCanvas.font.stringWidth(tmpS);
                }
            }
        }

        textColor = 16777215;
        shadowColor = 3815737;
        g.setColor(oldColor);
    }

    /**
     * Returns true for a marker after setting its colors: # red, $ green, * light blue, / back to
     * the white default.
     */
    static boolean applyColorCode(Graphics g, String s, int oldColor) {
        if (s.equals("#")) {
            textColor = 16711680;
            shadowColor = 2686976;
            return true;
        } else if (s.equals("$")) {
            textColor = '\uff00';
            shadowColor = 76801;
            return true;
        } else if (s.equals("*")) {
            textColor = 7974911;
            shadowColor = 139857;
            return true;
        } else if (s.equals("/")) {
            textColor = 16777215;
            shadowColor = 3815737;
            return true;
        } else {
            return false;
        }
    }

    /**
     * -1 serves as the "none" value.
     */
    public static final boolean isNone(int i) {
        return i == -1;
    }

    /**
     * Reads record 1 of the named store (created if absent) as a UTF string; returns null when the
     * store is empty or anything fails.
     */
    static String loadString(String filename) {
        try {
            Object recSt = null;
            RecordStore store = RecordStore.openRecordStore(filename, true);
            if (store.getNumRecords() > 0) {
                Object str = null;
                Object bais = null;
                byte[] data = store.getRecord(1);
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(input);
                String text = dis.readUTF();
                input.close();
                dis.close();
                store.closeRecordStore();
                Object tmp = null;
                String result = text;
                return result;
            }

            store.closeRecordStore();
            Object tmp = null;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Saves recName as UTF text in the store named record: the first save adds it as record 1,
     * later saves overwrite record 1. Failures are ignored.
     */
    static void saveString(String record, String recName) {
        try {
            Object recSt = null;
            RecordStore store = RecordStore.openRecordStore(record, true);
            int numRecords = store.getNumRecords();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(recName);
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            Object str = null;
            Object oldDos = null;
            if (numRecords == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        }

    }
}
