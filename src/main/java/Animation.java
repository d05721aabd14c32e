/*
 * Loads a binary animation description and draws its frames by composing rectangles cut from one
 * shared image. load parses the header, the rectangle table, the frames with their parts, and the
 * sequences, then calls computeBounds so each sequence frame gets a width and height. paint and
 * the box getters take a sequence id and a position within that sequence, resolve it to a frame
 * index, and read that frame's parts or stored boxes. The image is not read during load; paint
 * loads it from imagePath the first time it draws a part.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
    public Image image = null;
    public short[][] rects = null;
    public byte[][] frames = null;
    public byte[][][] frameParts = null;
    public byte[][] sequences = null;
    public byte[][][] sequenceFrames = null;
    public int[][][] bounds = null;
    private static final int PART_STRIDE = 4;
    private static final int TRANS_NONE = 0;
    private static final int TRANS_ROT90 = 1;
    private static final int TRANS_ROT180 = 2;
    private static final int TRANS_ROT270 = 3;
    private static final int FRAME_RECORD_SIZE = 8;
    private static final int MIRROR_NONE = 0;
    private static final int MIRROR_ROT90 = 1;
    private static final int MIRROR_ROT180 = 2;
    private static final int MIRROR_ROT270 = 3;
    private static final int MIRROR_FLIP = 4;
    private static final int MIRROR_FLIP_ROT90 = 5;
    private static final int MIRROR_FLIP_ROT180 = 6;
    private static final int MIRROR_FLIP_ROT270 = 7;
    private static final int PART_FIELDS = 4;
    private static final int BOX_X = 0;
    private static final int BOX_Y = 1;
    private static final int BOX_W = 2;
    private static final int BOX_H = 3;
    private static final int BOX_COUNT = 4;
    private static final int FRAME_LEFT = 0;
    private static final int FRAME_TOP = 1;
    private static final int FRAME_RIGHT = 2;
    private static final int FRAME_BOTTOM = 3;
    private static final int SEQ_FRAME_FIELDS = 2;
    private static final int SEQ_INDEX = 0;
    private static final int SEQ_DELAY = 1;
    String imagePath;

    /**
     * Builds the instance by loading the file at path; the boolean result of load is discarded, so
     * a failed load leaves the tables null.
     */
    public Animation(String path) {
        Animation.load(this, path);
    }

    /**
     * Drops every table and the image; after this, paint and the getters read null arrays until
     * load runs again.
     */
    static void clear(Animation me) {
        if (me == null) {
            return;
        }
        me.image = null;
        me.rects = null;
        me.frames = null;
        me.frameParts = null;
        me.sequences = null;
        me.sequenceFrames = null;
        me.bounds = null;
    }

    static int getSequenceCount(Animation me) {
        if (me == null) {
            return 0;
        }
        return me.sequenceFrames.length;
    }

    /**
     * seqId is not range-checked here, unlike in paint and the box getters.
     */
    static int getFrameCount(Animation me, int seqId) {
        if (me == null) {
            return 0;
        }
        return me.sequenceFrames[seqId].length;
    }

    /**
     * Draws one frame with its parts at their offsets from (x, y); when mirror is set, x offsets
     * are subtracted and each transform code is swapped for its mirrored partner.
     */
    public static void paint(Animation me, Graphics g, int x, int y, int seqId, int frameId, boolean mirror) {
        if (me == null) {
            return;
        }
        // Out-of-range ids fall back to sequence 0 and frame 0 rather than failing; negative ids
        // are not handled.
        if (seqId >= me.sequenceFrames.length) {
            seqId = 0;
        }
        if (frameId > me.sequenceFrames[seqId].length - 1) {
            frameId = 0;
        }
        // Each sequence entry stores the frame index in its first byte.
        int realFrameId = me.sequenceFrames[seqId][frameId][0];
        int ax = 0;
        int ay = 0;
        int tmp = 0;
        for (int i = 0; i < me.frameParts[realFrameId].length; i++) {
            int delta;
            int axx = 0;
            int ayy = 0;
            byte[] part = me.frameParts[realFrameId][i];
            // part holds rect index, x offset, y offset and transform code; rect is indexed by the
            // first of these.
            short[] rect = me.rects[part[0]];
            // Maps the stored transform code to the value passed to drawRegion; odd codes also
            // shift the part by height minus width (rect[3] - rect[2]), so a 10x16 rect gets a
            // shift of 6 on x for codes 1 and 5 or on y for codes 3 and 7.
            switch (part[3]) {
                case 0:
                    delta = 0;
                    break;
                case 1:
                    delta = 5;
                    axx = rect[3] - rect[2];
                    break;
                case 2:
                    delta = 3;
                    break;
                case 3:
                    delta = 6;
                    ayy = rect[3] - rect[2];
                    break;
                case 4:
                    delta = 2;
                    break;
                case 5:
                    delta = 7;
                    axx = rect[3] - rect[2];
                    break;
                case 6:
                    delta = 1;
                    break;
                case 7:
                    delta = 4;
                    ayy = rect[3] - rect[2];
                    break;
                default:
                    delta = 0;
                    break;
            }
            // The image is loaded lazily on the first part drawn, using the path set by load.
            if (me.image == null) {
                me.image = Util.loadImage(me.image, me.imagePath);
            }
            if (mirror) {
                // Swaps transform values in pairs (0 and 2, 1 and 3, 4 and 6, 5 and 7) so the part
                // is drawn mirrored.
                switch (delta) {
                    case 0:
                        delta = 2;
                        break;
                    case 1:
                        delta = 3;
                        break;
                    case 2:
                        delta = 0;
                        break;
                    case 3:
                        delta = 1;
                        break;
                    case 4:
                        delta = 6;
                        break;
                    case 5:
                        delta = 7;
                        break;
                    case 6:
                        delta = 4;
                        break;
                    case 7:
                        delta = 5;
                        break;
                }
                // Mirrored parts are placed at x minus their offset and given a different anchor
                // value than the unmirrored branch.
                Util.drawRegion(g, me.image, rect[0], rect[1], rect[2], rect[3], delta, x - part[1] + axx, y + part[2] + ayy, 24);
            } else {
                Util.drawRegion(g, me.image, rect[0], rect[1], rect[2], rect[3], delta, x + part[1] + axx, y + part[2] + ayy, 20);
            }
        }
        // When the debug flag is on, outlines the frame's stored box (bytes 0 to 3) in red.
        if (GameCanvas.debugBounds) {
            MoveStats mb = Animation.getFrameBox(me, seqId, frameId);
            g.setColor(255, 0, 0);
            g.drawRect(x + mb.left, y + mb.top, mb.width, mb.height);
        }
    }

    /**
     * Parses the animation file into this instance's tables and returns true, or returns false on
     * a header mismatch or on any exception.
     */
    public static boolean load(Animation me, String filePath) {
        String imageFile;
        try {
            InputStream is = Animation.class.getResourceAsStream(filePath);
            DataInputStream dis = new DataInputStream(is);
            // The image name in the file is resolved relative to this file's directory.
            String dir = Util.parentPath(filePath);
            byte[] headerA = new byte[]{74, 67, 65, 78, 73};
            byte[] headerB = new byte[]{48, 49, 49};
            byte[] header = new byte[8];
            // Reads an 8-byte header; its first five bytes must equal headerA and the next three
            // headerB.
            dis.read(header);
            for (int i = 0; i < headerA.length; i++) {
                if (headerA[i] == header[i]) continue;
                return false;
            }
            for (int i = 0; i < headerB.length; i++) {
                if (headerB[i] == header[i + 5]) continue;
                return false;
            }
            imageFile = dis.readUTF();
            me.imagePath = dir + imageFile;
            // Each count is one unsigned byte (0 to 255); at end of stream read gives -1, so the
            // array allocation throws and the catch returns false.
            me.rects = new short[dis.read()][4];
            for (int i = 0; i < me.rects.length; ++i) {
                // Each rect is four shorts; paint passes them as the source x, y, width and
                // height.
                me.rects[i][0] = dis.readShort();
                me.rects[i][1] = dis.readShort();
                me.rects[i][2] = dis.readShort();
                me.rects[i][3] = dis.readShort();
            }
            me.frames = new byte[dis.read()][8];
            me.frameParts = new byte[me.frames.length][][];
            for (int i = 0; i < me.frames.length; ++i) {
                // Eight frame bytes: getFrameBox reads 0 to 3 as left, top, right, bottom, and
                // getFrameClip reads 4 to 7 the same way.
                me.frames[i][0] = dis.readByte();
                me.frames[i][1] = dis.readByte();
                me.frames[i][2] = dis.readByte();
                me.frames[i][3] = dis.readByte();
                me.frames[i][4] = dis.readByte();
                me.frames[i][5] = dis.readByte();
                me.frames[i][6] = dis.readByte();
                me.frames[i][7] = dis.readByte();
                me.frameParts[i] = new byte[dis.read()][4];
                for (int j = 0; j < me.frameParts[i].length; ++j) {
                    me.frameParts[i][j][0] = dis.readByte();
                    me.frameParts[i][j][1] = dis.readByte();
                    me.frameParts[i][j][2] = dis.readByte();
                    // Part bytes are signed, so offsets range from -128 to 127; the transform code
                    // goes through passThrough unchanged.
                    me.frameParts[i][j][3] = me.passThrough(dis.readByte());
                }
            }
            me.sequences = new byte[dis.read()][4];
            me.sequenceFrames = new byte[me.sequences.length][][];
            for (int i = 0; i < me.sequences.length; ++i) {
                // The four sequence header bytes are stored in sequences; none of the code in this
                // class reads them.
                me.sequences[i][0] = dis.readByte();
                me.sequences[i][1] = dis.readByte();
                me.sequences[i][2] = dis.readByte();
                me.sequences[i][3] = dis.readByte();
                me.sequenceFrames[i] = new byte[dis.read()][2];
                for (int j = 0; j < me.sequenceFrames[i].length; ++j) {
                    // Frame index first, then a second byte kept with it; paint and the getters
                    // use only the index.
                    me.sequenceFrames[i][j][0] = dis.readByte();
                    me.sequenceFrames[i][j][1] = dis.readByte();
                }
            }
            // Bounds are computed only after all tables are filled, because they read parts and
            // rects.
            Animation.computeBounds(me);
            dis.close();
            is.close();
            dis = null;
            is = null;
            System.gc();
            return true;
        } catch (Exception e) {
            System.out.println("ani load error " + filePath);
            return false;
        }
    }

    /**
     * For each sequence frame, stores the width and height of the union of its parts' rectangles,
     * using each rect's unrotated width and height at the part's offset.
     */
    static void computeBounds(Animation me) {
        me.bounds = new int[me.sequenceFrames.length][][];
        for (int seqId = 0; seqId < me.sequenceFrames.length; ++seqId) {
            me.bounds[seqId] = new int[me.sequenceFrames[seqId].length][2];
            for (int fi = 0; fi < me.sequenceFrames[seqId].length; ++fi) {
                // Starts from extremes so the first part sets every edge; a frame with no parts
                // keeps them and yields -1998 for both values.
                int left = 999;
                int top = 999;
                int right = -999;
                int bottom = -999;
                int rFrameId = me.sequenceFrames[seqId][fi][0];
                int i = 0;
                while (i < me.frameParts[rFrameId].length) {
                    byte[] fp = me.frameParts[rFrameId][i];
                    short[] rt = me.rects[fp[0]];
                    if (fp[1] < left) {
                        left = fp[1];
                    }
                    if (fp[2] < top) {
                        top = fp[2];
                    }
                    // Example: parts at (-5,0) with a 10x20 rect and at (3,4) with an 8x8 rect
                    // give left -5 and right 11, so width 16, and top 0 and bottom 20, so height
                    // 20.
                    if (fp[1] + rt[2] > right) {
                        right = fp[1] + rt[2];
                    }
                    if (fp[2] + rt[3] > bottom) {
                        bottom = fp[2] + rt[3];
                    }
                    ++i;
                }
                me.bounds[seqId][fi][0] = right - left;
                me.bounds[seqId][fi][1] = bottom - top;
            }
        }
    }

    /**
     * Returns the [width, height] pair from computeBounds after the same id fallback as paint, or
     * null when the lookup throws.
     */
    static int[] getBounds(Animation me, int seqId, int frameId) {
        if (me == null) {
            return null;
        }
        if (seqId >= me.sequenceFrames.length) {
            seqId = 0;
        }
        if (frameId >= me.sequenceFrames[seqId].length) {
            frameId = 0;
        }
        int[] b = null;
        try {
            b = me.bounds[seqId][frameId];
        } catch (Exception exception) {
        }
        return b;
    }

    /**
     * Builds a MoveStats from frame bytes 4 to 7, taking width and height as right minus left and
     * bottom minus top.
     */
    static MoveStats getFrameClip(Animation me, int seqId, int frameId) {
        if (me == null) {
            return null;
        }
        if (seqId >= me.sequenceFrames.length) {
            seqId = 0;
        }
        if (frameId >= me.sequenceFrames[seqId].length) {
            frameId = 0;
        }
        int realFrameId = me.sequenceFrames[seqId][frameId][0];
        int left = me.frames[realFrameId][4];
        int top = me.frames[realFrameId][5];
        int width = me.frames[realFrameId][6] - me.frames[realFrameId][4];
        int height = me.frames[realFrameId][7] - me.frames[realFrameId][5];
        MoveStats ms = new MoveStats(left, top, width, height);
        ms.left = left;
        ms.top = top;
        ms.width = width;
        ms.height = height;
        return ms;
    }

    /**
     * Same as getFrameClip but uses frame bytes 0 to 3; it has no null check on me, unlike the
     * other getters.
     */
    public static MoveStats getFrameBox(Animation me, int seqId, int frameId) {
        if (seqId >= me.sequenceFrames.length) {
            seqId = 0;
        }
        if (frameId >= me.sequenceFrames[seqId].length) {
            frameId = 0;
        }
        int realFrameId = me.sequenceFrames[seqId][frameId][0];
        int left = me.frames[realFrameId][0];
        int top = me.frames[realFrameId][1];
        int width = me.frames[realFrameId][2] - me.frames[realFrameId][0];
        int height = me.frames[realFrameId][3] - me.frames[realFrameId][1];
        MoveStats ms = new MoveStats(left, top, width, height);
        ms.left = left;
        ms.top = top;
        ms.width = width;
        ms.height = height;
        return ms;
    }

    /**
     * Returns its argument unchanged; load routes each part's transform code through it.
     */
    private final byte passThrough(byte v) {
        return v;
    }
}
