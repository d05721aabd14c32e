/*
 * Parses the item catalogue text into static ItemType records, each holding its ItemDetail
 * variants, and answers questions about items by type position or item id. loadItemTable must run
 * first. It fills itemTypes and gives GameScreen.itemsByType and HouseMenu.storageLists one Vector
 * per type. Most static helpers build a StatCalculator on the given GameScreen, forward one query
 * to it and drop it. getTypeName, listArmorTypeIds, getVisibleDetailIds, getDetailIds and isWeapon
 * read itemTypes directly. An instance stands for one held item: its id, its use count and the
 * forge stones attached to it.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ItemConfig
{
	/**
	 * Null until loadItemTable runs; indexed by the type's position in the file, which need not
	 * equal the type's id field.
	 */
	static ItemType[] itemTypes = null;			//所有道具列表

	static String imagePath;         //道具图片的路径

	static int onePrice = 40;						//单价
	static int idsPerType = 100;

	/**
	 * Game screen this held item belongs to.
	 */
	GameScreen context; //主程序
	int itemId; //道具ID
	/**
	 * Quantity or durability; the constructor also derives spacing from it.
	 */
	int useCount; //数量或耐久
	int spacing;
	/**
	 * Forge stones attached to this item; getForgeCount reports how many.
	 */
	Vector forgeStones = new Vector();

	//道具种类常量
	public static final int ITEM_KIND_0	= 0;
	public static final int ITEM_KIND_1		= 1;
	public static final int ITEM_KIND_2		= 2;
	public static final int ITEM_KIND_3		= 3;
	public static final int ITEM_KIND_4		= 4;

	public static final int ITEM_KIND_1_ALT = 1;
	public static final int ITEM_KIND_0_ALT = 0;
	public static final int ITEM_KIND_1_B	= 1;
	public static final int ITEM_KIND_2_ALT	= 2;
	public static final int ITEM_KIND_4_ALT	= 4;	
	public static final int ITEM_KIND_5	    = 5;
	public static final int ITEM_KIND_3_ALT	= 3;
	public static final int ITEM_KIND_6   	= 6;
	public static final int ITEM_KIND_7		= 7;	

	//加载游戏内所有物品信息
	static void loadItemTable(GameCanvas g)
	{
		// Each value is read by finding its key, then the next "=", and taking the text up to the
		// next "|" or "\r\n". Every search starts from the previous position, so keys must appear
		// in this order and lines must end in CRLF.
		String cxt = g.readText("/option/itemType.txt");
		int i = 0, j = 0;
		//道具总数
		String keyCount = "@count";
		// For a header line "@count=3\r\n" this yields countv = 3, the number of item types that
		// follow.
		int count = cxt.indexOf("=", cxt.indexOf(keyCount, i));
		int countv = Integer.parseInt(cxt.substring(count + 1, cxt.indexOf("\r\n", count)));
		itemTypes = new ItemType[countv];
		// Both arrays get one empty Vector per type, so later code can index them by type position
		// without null checks.
		GameScreen.itemsByType = new Vector[itemTypes.length];
		HouseMenu.storageLists = new Vector[itemTypes.length];

		for (int t = 0; t < GameScreen.itemsByType.length; t++)
		{
			GameScreen.itemsByType[t] = new Vector();
			HouseMenu.storageLists[t] = new Vector();
		}
		//装备图片的路径
		String keyImgPath = "@imgPath";
		int imgPath = cxt.indexOf("=", cxt.indexOf(keyImgPath, count));
		imagePath = cxt.substring(imgPath + 1, cxt.indexOf("\r\n", imgPath));
		//单价
		String keyOnePrice = "@onePrice";
		// nexti marks the end of the header; the first @itemType record is searched from here.
		int onePriceV = cxt.indexOf("=", cxt.indexOf(keyOnePrice, imgPath));
		int nexti = cxt.indexOf("\r\n", onePriceV);
		onePrice = Integer.parseInt(cxt.substring(onePriceV + 1, nexti));

		for (i = 0; i < itemTypes.length; i++)
		{
			String keyId = "@id";
			String keyItem = "@itemType|";
			// Each type line starts with "@itemType|" and holds "@id=N|". The search starts at
			// nexti, which is later moved past the previous type's last detail, so types are read
			// strictly in file order.
			count = cxt.indexOf("=", cxt.indexOf(keyId, cxt.indexOf(keyItem, nexti)));
			int id = Integer.parseInt(cxt.substring(count + 1, cxt.indexOf("|", count)));
			// Flags match only the exact text "true" or "false"; anything else keeps the default.
			// That default is false for usable, equippable, weapon and droppable, and true for
			// shop display.
			int index1 = cxt.indexOf("=", cxt.indexOf("@isU=", count));
			String per = cxt.substring(index1 + 1, cxt.indexOf("|", index1));
			boolean showU = false;

			if (per.equals("false"))
			{
				showU = false;
			}

			else if (per.equals("true"))
			{
				showU = true;
			}

			index1 = cxt.indexOf("=", cxt.indexOf("@isE=", index1));
			per = cxt.substring(index1 + 1, cxt.indexOf("|", index1));
			boolean isE = false;

			if (per.equals("false"))
			{
				isE = false;
			}

			else if (per.equals("true"))
			{
				isE = true;
			}

			index1 = cxt.indexOf("=", cxt.indexOf("@isW=", index1));
			per = cxt.substring(index1 + 1, cxt.indexOf("|", index1));
			boolean isW = false;

			if (per.equals("false"))
			{
				isW = false;
			}

			else if (per.equals("true"))
			{
				isW = true;
			}

			index1 = cxt.indexOf("=", cxt.indexOf("@isDrop=", index1));
			per = cxt.substring(index1 + 1, cxt.indexOf("|", index1));
			boolean isDrop = false;

			if (per.equals("true"))
			{
				isDrop = true;
			}

			else
			{
				isDrop = false;
			}

			index1 = cxt.indexOf("=", cxt.indexOf("@isShopShow=", index1));
			per = cxt.substring(index1 + 1, cxt.indexOf("|", index1));
			boolean isShowPick = true;

			if (per.equals("false"))
			{
				isShowPick = false;
			}

			else if (per.equals("true"))
			{
				isShowPick = true;
			}

			String keyMID = "@imgID=";
			int imgid = cxt.indexOf("=", cxt.indexOf(keyMID, index1));
			int imgidv = Integer.parseInt(cxt.substring(imgid + 1, cxt.indexOf("|", imgid)));
			String keyName = "|@name=";
			int paramOneIndex = cxt.indexOf("=", cxt.indexOf(keyName, imgid));
			String name = cxt.substring(paramOneIndex + 1, cxt.indexOf("|", paramOneIndex));
			String keyImgPath2 = "|@imgPath=";
			int imgPath2 = cxt.indexOf("=", cxt.indexOf(keyImgPath2, paramOneIndex));
			String path = cxt.substring(imgPath2 + 1, cxt.indexOf("|", imgPath2));
			// The type line ends with the number of detail lines that follow it, closed by CRLF
			// rather than "|".
			String keyItemCount = "|@itemCount";
			int itemCount = cxt.indexOf("=", cxt.indexOf(keyItemCount, imgPath2));
			int countV = Integer.parseInt(cxt.substring(itemCount + 1, cxt.indexOf("\r\n", itemCount)));
			nexti = cxt.indexOf("\r\n", itemCount);
			itemTypes[i] = new ItemType();
			itemTypes[i].id = id;
			itemTypes[i].imagePath = path;
			itemTypes[i].isEquippable = isE;
			itemTypes[i].name = name;
			itemTypes[i].imageId = imgidv;
			itemTypes[i].isWeapon = isW;
			// The array is sized from @itemCount, and exactly that many detail records are parsed
			// below.
			itemTypes[i].details = new ItemDetail[countV];
			itemTypes[i].shopShow = isShowPick;
			itemTypes[i].isUsable = showU;
			itemTypes[i].isDroppable = isDrop;

			for (j = 0; j < itemTypes[i].details.length; j++)
			{
				String keyDetail = "@itemDetail|";
				String keyId2 = "@id=";
				// itemCount is moved to each parsed detail's intro, so this search lands on the
				// next "@itemDetail|" record.
				int index2 = cxt.indexOf("=", cxt.indexOf(keyId2, cxt.indexOf(keyDetail, itemCount)));
				int itemId = Integer.parseInt(cxt.substring(index2 + 1, cxt.indexOf("|", index2)));
				String keyIsShow = "|@isShow=";
				int indexIsShow = cxt.indexOf("=", cxt.indexOf(keyIsShow, index2));
				String isShow = cxt.substring(indexIsShow + 1, cxt.indexOf("|", indexIsShow));
				boolean isShowV = true;

				if (isShow.equals("true"))
				{
					isShowV = true;
				}

				else if (isShow.equals("false"))
				{
					isShowV = false;
				}

				String keyIsStone = "|@isStone=";
				int indexIsStone = cxt.indexOf("=", cxt.indexOf(keyIsStone, indexIsShow));
				String isStone = cxt.substring(indexIsStone + 1, cxt.indexOf("|", indexIsStone));
				boolean isStoneV = false;

				if (isStone.equals("true"))
				{
					isStoneV = true;
				}

				else
				{
					isStoneV = false;
				}

				String keyDuanCount = "|@duanCount=";
				int indexDuanCount = cxt.indexOf("=", cxt.indexOf(keyDuanCount, indexIsStone));
				int duanCount = Integer.parseInt(cxt.substring(indexDuanCount + 1, cxt.indexOf("|", indexDuanCount)));
				String keyAtt = "@att=";
				int indexAtt = cxt.indexOf("=", cxt.indexOf(keyAtt, indexDuanCount));
				String att = cxt.substring(indexAtt + 1, cxt.indexOf("|", indexAtt));
				// Attributes are eight comma-separated integers. "5,0,3,0,0,0,0,12" gives attV =
				// {5,0,3,0,0,0,0,12}. Text after an eighth comma is ignored, and fewer than eight
				// values make parsing fail.
				int[] attV = new int[8];
				int start = 0, end = 0;

				for (int t = 0; t < attV.length; t++)
				{
					end = att.indexOf(",", start);

					// The last value has no trailing comma, so it runs to the end of the string.
					if (end == -1)
					{
						end = att.length();
					}

					String ss = att.substring(start, end);
					start = end + 1;
					attV[t] = Integer.parseInt(ss);
				}

				String keyMagic = "|@magic=";
				int indexMagic = cxt.indexOf("=", cxt.indexOf(keyMagic, indexAtt));
				// Magic is either empty or "&"-separated numbers for kind, power, rate and turns.
				// "2&30&50&3" gives kind 2, power 30, rate 50 and turns 3. Missing trailing fields
				// become 0, extra fields are ignored, and an empty value leaves the detail's magic
				// null.
				String magic = cxt.substring(indexMagic + 1, cxt.indexOf("|", indexMagic));

				BattleItem itemC = null;
				if (magic != null && !magic.equals(""))
				{
					start = 0;
					int stop = 0;
					Vector remainder = new Vector();

					while (true)
					{
						stop = magic.indexOf("&", start);

						if (stop != -1)
						{
							String itemMag = magic.substring(start, stop);
							remainder.addElement(itemMag);
							start = stop + 1;
						}

						else
						{
							String lastItemMag = magic.substring(start, magic.length());
							remainder.addElement(lastItemMag);
							break;
						}
					}
					itemC = new BattleItem();
					int size = remainder.size();
					int len = 4;
					for (int t = 0; t < len; t++)
					{
						int value = 0;
						if (t < size)
						{
							String s = (String)remainder.elementAt(t);
							value = Integer.parseInt(s);
						}
						switch (t)
						{
						case 0:
							itemC.kind = value;
							break;
						case 1:
							itemC.power = value;
							break;
						case 2:
							itemC.rate = value;
							break;
						case 3:
							itemC.turns = value;
							break;
						default: 
							break;
						}
					}
					magic = null;
				}
				String keyUseCount = "@useCount";
				int indexUseCount = cxt.indexOf("=", cxt.indexOf(keyUseCount, indexMagic));
				int useCount = Integer.parseInt(cxt.substring(indexUseCount + 1, cxt.indexOf("|", indexUseCount)));
				String keyMID2 = "|@imgID=";
				int imgid2 = cxt.indexOf("=", cxt.indexOf(keyMID2, indexUseCount));
				int imgidv2 = Integer.parseInt(cxt.substring(imgid2 + 1, cxt.indexOf("|", imgid2)));
				String keyR = "@r=";
				int indexRed = cxt.indexOf("=", cxt.indexOf(keyR, imgid2));
				// Red, green and blue of the detail's name colour are kept as three separate
				// integers.
				int red = Integer.parseInt(cxt.substring(indexRed + 1, cxt.indexOf("|", indexRed)));
				String keyG = "@g=";
				int indexGreen = cxt.indexOf("=", cxt.indexOf(keyG, indexRed));
				int green = Integer.parseInt(cxt.substring(indexGreen + 1, cxt.indexOf("|", indexGreen)));
				String keyB = "@b=";
				int indexBlue = cxt.indexOf("=", cxt.indexOf(keyB, indexGreen));
				int blue = Integer.parseInt(cxt.substring(indexBlue + 1, cxt.indexOf("|", indexBlue)));
				String keyPrice = "@price=";
				int indexPrice = cxt.indexOf("=", cxt.indexOf(keyPrice, indexBlue));
				int price = Integer.parseInt(cxt.substring(indexPrice + 1, cxt.indexOf("|", indexPrice)));
				String keyName2 = "@name=";
				int indexName = cxt.indexOf("=", cxt.indexOf(keyName2, indexPrice));
				String name2 = cxt.substring(indexName + 1, cxt.indexOf("|", indexName));
				String keyIntro = "@intro=";
				int indexIntro = cxt.indexOf("=", cxt.indexOf(keyIntro, indexName));
				// The intro runs to the end of the line, so unlike the other values it may contain
				// "|".
				int nextiIntro = cxt.indexOf("\r\n", indexIntro);
				String intro = cxt.substring(indexIntro + 1, nextiIntro);
				// Moving both cursors to this detail's intro makes the next detail search, and the
				// next type search, start after this record.
				itemCount = indexIntro;
				nexti = nextiIntro;
				itemTypes[i].details[j] = new ItemDetail();
				itemTypes[i].details[j].id = itemId;
				itemTypes[i].details[j].red = red;
				itemTypes[i].details[j].green = green;
				itemTypes[i].details[j].blue = blue;
				itemTypes[i].details[j].duanCount = duanCount;
				itemTypes[i].details[j].att = attV;
				itemTypes[i].details[j].name = name2;
				itemTypes[i].details[j].isStone = isStoneV;
				itemTypes[i].details[j].intro = intro;
				itemTypes[i].details[j].magic = itemC;
				itemTypes[i].details[j].useCount = useCount;
				itemTypes[i].details[j].price = price;
				itemTypes[i].details[j].imageId = imgidv2;
				itemTypes[i].details[j].isShow = isShowV;
			}
		}
	}

	/**
	 * 构造函数
	 */
	public ItemConfig(GameScreen context, int itemId, int useCount)
	{
		this.context = context;
		this.itemId = itemId;
		this.useCount = useCount;
		// Spacing is five per use, so a count of 3 gives 15.
		spacing = 5 * useCount;
	}

	/**
	 * 加载某个道具的图片
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 * @return 返回图片
	 */
	static Image loadItemImage(int itemId, GameScreen lay)
	{
		// A fresh StatCalculator is made for each call and then discarded; the delegating helpers
		// below follow the same pattern.
		StatCalculator itemPanel = new StatCalculator(lay);

		Image image = itemPanel.getImage(itemId);
		itemPanel = null;

		return image;
	}



	//释放所有道具的图片
	static void releaseImages()
	{
		// Returns quietly when the catalogue has not been loaded yet.
		if (itemTypes == null) return;

		for (int i = 0; i < itemTypes.length; i++) {
			// Clears each type's cached image so it can be collected; System.gc then requests a
			// collection.
			itemTypes[i].image = null;
		}
		System.gc();
	}


	/**
	 * 获取道具提供的各个属性值
	 * @param depname 道具包面板
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 * @return 返回道具数值数组
	 */
	static int[] getItemValues(ItemConfig depname,int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);

		int[] itemDetail = itemPanel.getTotalBonuses(depname,itemId);
		itemPanel = null;
		return itemDetail;
	}

	/**
	 * 获取某个道具的图标序号
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 */
	static int getIconIndex(int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);

		int stock = itemPanel.getIconIndex(itemId);
		itemPanel = null;
		return stock;
	}

	/**
	 * 获取某个道具名称的颜色
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 */
	static int[] getNameColor(int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);

		int[] itemIds = itemPanel.getNameColor(itemId);
		itemPanel = null;
		return itemIds;
	}

	/**
	 * 获取某个道具提供的魔法效果
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 */
	static BattleItem getMagicInfo(ItemConfig itemDepot, int itemId, GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);

		BattleItem info = itemPanel.findEffect(itemDepot, itemId);
		itemPanel = null;
		return info;
	}

	/**
	 * 获取某个道具的名称说明
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 */
	static String getItemTitle(ItemConfig depname,int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);

		String info = itemPanel.getTitle(depname,itemId);
		itemPanel = null;
		return info;
	}

	/**
	 * 获取某个道具的详细说明
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 */
	static String getItemIntro(ItemConfig depname,int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);

		String info = itemPanel.describe(depname,itemId);
		itemPanel = null;
		return info;
	}

	/**
	 * 从随机道具池中随机取一个道具ID
	 * @param num 道具的种类
	 * @param if1 等级
	 */
	static int pickRandomItem(int num,int if1,Random r,GameScreen lay)
	{
		// The pool holds the ids matching the kind and level. One entry is returned, chosen by
		// Util.randomInt with the pool length as the bound.
		int[] pool = getDropPool(num,if1,lay);
		int index = Util.randomInt(r, pool.length);
		int itemId = pool[index];
		pool = null;
		return itemId;
	}

	/**
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 */
	static boolean isForgeStone(int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);

		boolean isClose = itemPanel.isForgeStone(itemId);
		itemPanel = null;
		return isClose;
	}

	/**
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 */
	static boolean isEquipment(int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);

		boolean isPick = itemPanel.isEquipment(itemId);
		itemPanel = null;
		return isPick;
	}

	/**
	 * 获取某个道具种类的名称
	 * @param itemId 道具种类索引，-1 表示所有武器
	 * @return 返回名称
	 */
	static String getTypeName(int itemId)
	{
		// -1 is a special label meaning all weapons; any other value is a position in itemTypes,
		// not an item id.
		if (itemId == -1) {
			return "所有武器";
		}
		return itemTypes[itemId].name;
	}

	/**
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 * @return 返回道具种类的索引
	 */
	static int getTypeIndex(int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);

		int chosev2 = itemPanel.getTableIndex(itemId);
		itemPanel = null;
		return chosev2;
	}

	static void refreshItems(ItemConfig depname, GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);
		
		itemPanel.update(depname,lay);
		itemPanel = null;
	}

	static void useItemOn(ItemConfig depname,GameScreen lay,MonsterUnit player)
	{
		StatCalculator itemPanel = new StatCalculator(lay);
		

		itemPanel.applyEffect(depname,lay,player);
		itemPanel = null;
	}

	/**
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 */
	static boolean isStackable(int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);
		
		boolean isRemove = itemPanel.isStackable(itemId);
		itemPanel = null;
		return isRemove;
	}

	/**
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 */
	static int getMaxUseCount(int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);
		
		int checkIndex = itemPanel.getMaxUseCount(itemId);
		itemPanel = null;
		return checkIndex;
	}

	/**
	 * 获取所有可装备且非武器的道具种类ID
	 * @return 返回ID列表
	 */
	static int[] listArmorTypeIds()
	{
		// Ids are kept as strings in the Vector and parsed back, which gives an int array in
		// itemTypes order.
		Vector vector=new Vector();
		for(int i=0;i<itemTypes.length;i++)
		{
			// Keeps only types that are equippable but are not weapons.
			if (itemTypes[i].isEquippable&&itemTypes[i].isWeapon==false) {
				vector.addElement(""+itemTypes[i].id);
			}
		}
		int[] gallery=new int[vector.size()];
		for (int i = 0; i < gallery.length; i++) {
			gallery[i]=Integer.parseInt((String)vector.elementAt(i));
		}
		vector = null;
		
		return gallery;
	}

	/**
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 */
	static int getTypeIconIndex(int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);
		
		int rareIndex = itemPanel.getTypeIconIndex(itemId);
		itemPanel = null;
		return rareIndex;
	}

	/**
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 */
	static int getItemPrice(int itemId,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);
		
		int index = itemPanel.getItemValue(itemId);
		itemPanel = null;
		return index;
	}

	/**
	 * 获取某个道具种类中可显示的子道具的ID
	 * @param index 道具种类索引
	 * @return 返回子道具的ID
	 */
	static int[] getVisibleDetailIds(int index)
	{
		Vector idl = new Vector();
		for (int i = 0; i < itemTypes[index].details.length; i++) {
			// Only details marked isShow in the file are included, in file order; a type with none
			// returns an empty array.
			if (itemTypes[index].details[i].isShow) {
				idl.addElement(""+itemTypes[index].details[i].id);
			}
		}
		int[] ids=new int[idl.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i]=Integer.parseInt((String)idl.elementAt(i));
		}
		return ids;
	}

	/**
	 * 获取某个道具种类的所有子道具的ID
	 * @param index 道具种类索引
	 * @return 返回子道具ID
	 */
	static int[] getDetailIds(int index)
	{
		// Unlike getVisibleDetailIds, this includes hidden details.
		int[] ids=new int[itemTypes[index].details.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i]=itemTypes[index].details[i].id;
		}
		return ids;
	}

	/**
	 * 获取该道具所属种类是否为武器
	 * @param itemId 道具ID
	 * @param lay 所在的道具界面
	 * @return 返回true/false
	 */
	static boolean isWeapon(int itemId,GameScreen lay)
	{
		// The item id is first converted to a type position, because the weapon flag is stored per
		// type.
		int chosev = getTypeIndex(itemId,lay);
		return itemTypes[chosev].isWeapon;
	}

	/**
	 * 获取随机道具池子
	 * @param num 道具的种类
	 * @param if1 等级
	 * @return 返回满足条件的所有道具ID
	 */
	static int[] getDropPool(int num,int if1,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);
		int[] trueV = itemPanel.selectDropPool(num,if1);
		itemPanel = null;
		return trueV;
	}

	static int getMaxForgeCount(int cid,GameScreen lay)
	{
		StatCalculator itemPanel = new StatCalculator(lay);
		
		int index = itemPanel.getMaxForgeCount(cid);
		itemPanel = null;
		return index;
	}

	int getForgeCount()
	{
		// Number of forge stones currently attached to this item.
		return this.forgeStones.size();
	}
}
