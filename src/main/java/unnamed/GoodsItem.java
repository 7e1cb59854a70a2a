package unnamed;

import java.io.DataInputStream;

public class GoodsItem {
    public int goodsId;
    public String name;
    public String description;
    public byte category;
    public int price;
    public int stock;
    public byte imageId;
    public byte maxLevel;
    public byte rarity;
    public byte flags;
    public int attributeCount;
    public byte[] attributeKeys;
    public int[] attributeValues;
    public int hits = 0;
    public int usageCount = 0;

    public GoodsItem(int goodsId) {
        this.goodsId = goodsId;
        // Item data comes from the resource /Goods/<id>.
        DataInputStream is = ResourceLoader.openResource(new StringBuffer().append("/Goods/").append(goodsId).toString());
        this.load(is);
        ResourceLoader.closeQuietly(is);
    }

    public void release() {
        // Pairs with the ImageManager.acquire call in load, which runs only for a positive imageId.
        if (this.imageId > 0) {
            ImageManager.release(this.imageId);
        }
        this.name = null;
        this.description = null;
        this.attributeKeys = null;
        this.attributeValues = null;
    }

    /**
     * Negative ids select fixed fields: -4 is maxLevel, -3 is imageId, -2 is price, and any other
     * negative id gives 0. Non-negative ids take their position in attributeValues from
     * RoleNameTable, not from attributeKeys, and give 0 when not found.
     */
    public int getAttribute(byte attributeId) {
        if (attributeId < 0) {
            switch (attributeId) {
                case -4: {
                    return this.maxLevel;
                }
                case -3: {
                    return this.imageId;
                }
                case -2: {
                    return this.price;
                }
            }
            return 0;
        }
        int idx = -1;
        if ((idx = RoleNameTable.indexOf(attributeId)) >= 0) {
            return this.attributeValues[idx];
        }
        return 0;
    }

    /**
     * Layout: two UTF-16 strings, category, price and stock as shorts, imageId, maxLevel, rarity,
     * flags, four skipped bytes, a short count, then that many pairs of a key byte and a short
     * value. A read error keeps the fields read so far.
     */
    public void load(DataInputStream is) {
        try {
            this.name = ResourceLoader.readUtf16String(is);
            this.description = ResourceLoader.readUtf16String(is);
            this.category = is.readByte();
            this.price = is.readShort();
            this.stock = is.readShort();
            this.imageId = is.readByte();
            this.maxLevel = is.readByte();
            if (this.imageId > 0) {
                ImageManager.acquire(this.imageId);
            }
            this.rarity = is.readByte();
            this.flags = is.readByte();
            is.readByte();
            is.readByte();
            is.readByte();
            is.readByte();
            this.attributeCount = is.readShort();
            this.attributeKeys = new byte[this.attributeCount];
            this.attributeValues = new int[this.attributeCount];
            int i = 0;
            while (i < this.attributeCount) {
                this.attributeKeys[i] = is.readByte();
                this.attributeValues[i] = is.readShort();
                ++i;
            }
        }
        catch (Exception exception) {
        }
    }
}
