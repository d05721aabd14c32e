/*
 * Runs a modal shop and inventory menu as a small state machine. handleKey sends each key code to
 * a handler chosen by state, and draw picks the matching renderer, so the two must agree on the
 * STATE_ values. The open methods fill typeIds with category ids and reset the cursors. After
 * that, itemCursor picks a category, subState switches between the category strip (0) and the item
 * list (1), and listIndex picks an item. Buying, selling, healing, repairing, discarding and
 * forging all use the two-press GameScreen.confirmPending pattern. Forging saves the bag position
 * in the saved fields, lets the player browse equipment, then restores that position.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop and inventory menu: buying, selling, repairing, crafting and using items.
 */
public class ItemMenu
{

    /**
     * Game screen that supplies the item vectors through getItems, creates items, heals the party
     * and holds the shared icon images drawn below; most actions and draw calls go through it.
     */
    GameScreen s;
    /**
     * Canvas used for screen size and text layout in the list screens; the home menu reads
     * GameScreen.canvas instead.
     */
    GameCanvas canvas;

    /**
     * Cursor row for the home menu (0 to 4) and for the popup option lists, where it indexes
     * options; each open and show method resets it to 0.
     */
    int selectedIndex = 0;

    int menuId = 0;

    /**
     * Category ids shown in the icon strip for the current list, indexed by itemCursor. The bag
     * and sell lists hold every category, while the shop and craft lists hold only filtered ones,
     * so its length changes with the open mode.
     */
    int[] typeIds = null;
    
    /**
     * Index into typeIds of the highlighted category; the left and right keys wrap it around both
     * ends.
     */
    int itemCursor;
    /**
     * 0 while the player moves across the category strip, 1 once inside that category's item list;
     * the back key steps from 1 to 0 before it leaves the screen.
     */
    int subState;
    /**
     * Row within the current category's owned items or visible shop ids; reset to 0 whenever a
     * category is entered, and stepped back after an item is removed.
     */
    int listIndex;
    int detailIndex;

    /**
     * Current screen, one of the STATE_ constants; handleKey and draw both switch on it, and
     * cancelMenu reads it to decide where a popup returns.
     */
    int state;

    /**
     * Screen states. The two shops share handleBuyKey, STATE_SELL_LIST and STATE_BAG share
     * drawBagScreen, and the two option states share handleOptionKey and drawOptionPanel; no
     * constant takes the value 3.
     */
    final int STATE_HOME = 0;
    final int STATE_EQUIP_SHOP = 1;
    final int STATE_TOOL_SHOP = 2;
    final int STATE_SELL_LIST = 4;
    final int STATE_BAG = 5;
    final int STATE_ITEM_OPTIONS = 6;
    final int STATE_SELL = 7;

    /**
     * Browsing owned equipment as the target of a forge stone; entered only through
     * openCraftTargets.
     */
    final int STATE_CRAFT = 8;

    /**
     * Popup for the chosen forge target, built by showCraftOptions and closed back to STATE_CRAFT
     * by cancelMenu.
     */
    final int STATE_CRAFT_OPTIONS = 9;

    //选项
    String[] options = null;
    //选择的物品
    ItemConfig selectedItem = null;

    /**
     * Wrapped description of the highlighted item, built by the draw methods when null; each
     * change of item sets it back to null so the next frame rewraps it.
     */
    String[] descLines = null;
    /**
     * First visible description line; reset to 0 whenever descLines is rebuilt, and wrapped to the
     * last line when scrolled below 0.
     */
    int descScroll = 0;

    /**
     * Set when the bag is opened with storing allowed; it adds the store option for raw materials
     * and is cleared by exitMenu.
     */
    boolean canStore = false;

    /**
     * Snapshot taken by openCraftTargets, so that backing out of a forge, or finishing one,
     * returns to the same place; savedItem is the forge stone being applied.
     */
    int savedState;
    int savedListIndex;
    int savedItemCursor;
    ItemConfig savedItem;
    int savedSubState;
    String[] savedOptions;

    /**
     * Starts on the home menu with the first entry highlighted; typeIds stays null until an open
     * method runs, so the list handlers and renderers depend on one having run first.
     */
    public ItemMenu(GameScreen si, GameCanvas sj, int e)
    {
        s = si;
        canvas = sj;
        menuId = e;
        state = STATE_HOME;
        selectedIndex = 0;
    }

    /**
     * Closes a popup. The craft popup goes back to the craft target list, and every other popup
     * returns to the bag. Clearing selectedItem means showItemOptions or showCraftOptions must
     * rebuild the options before they are used again.
     */
    void cancelMenu() {
        options = null;
        selectedItem = null;
        if (state == STATE_CRAFT_OPTIONS) {
            state = STATE_CRAFT;
        } else {
            state = STATE_BAG;
        }
    }

    /**
     * Build the option list for the item chosen as crafting material.
     */
    void showCraftOptions(ItemConfig item) {
        // Offers the start-forge entry only when the chosen target is equipment; cancel is always
        // added last, so picking something that is not equipment gives a popup with one entry.
        options = null;
        selectedItem = item;
        Vector v = new Vector();
        if (ItemConfig.isEquipment(selectedItem.itemId, s)) {
            v.addElement("开始锻造");
        }
        v.addElement("取消");
        // A Vector is used because the number of entries is not known in advance; copyInto then
        // fills an array of exactly that size.
        options = new String[v.size()];
        v.copyInto(options);
        v.removeAllElements();
        selectedIndex = 0;
        v = null;
        state = STATE_CRAFT_OPTIONS;
        // Clearing descLines makes the bag screen drawn under the popup rewrap its description.
        descLines = null;
    }

    /**
     * Show item operation menu for selected item.
     */
    void showItemOptions(ItemConfig item) 
    {
        options = null;
        selectedItem = item;
        Vector v = new Vector();
        // The category test uses the highlighted category typeIds[itemCursor], not the item's own
        // type, so raw materials get only the store entry and none of the use entries.
        if (ItemConfig.getTypeName(typeIds[itemCursor]).equals("生产原料")) 
        {
            if (canStore) 
            {
                v.addElement("放入家宅");
            }
        } 
        else 
        {
            // Giving equipment needs remaining durability, so a broken item with useCount 0 can
            // still be repaired but cannot be handed over.
            if (item.useCount > 0 && ItemConfig.isEquipment(selectedItem.itemId, s)) {
                v.addElement("给予装备");
            }
            if (ItemConfig.isEquipment(selectedItem.itemId, s)) {
                v.addElement("修理装备");
            }
            // A forge stone with uses left gets the forge entry; the else-if means it never also
            // gets the give-and-use entry, even when it is stackable.
            if (item.useCount > 0 && ItemConfig.isForgeStone(selectedItem.itemId, s)) {
                v.addElement("锻造装备");
            } else if (item.useCount > 0 && ItemConfig.isStackable(selectedItem.itemId, s)) {
                v.addElement("给予使用");
            }
        }
        // Discard depends on the type's isDroppable flag. Example: a piece of equipment with
        // durability left, in a droppable type, ends with give equipment, repair, discard and
        // cancel, in that order, with the cursor on the first.
        if (ItemConfig.itemTypes[ItemConfig.getTypeIndex(item.itemId, s)].isDroppable) 
        {
            v.addElement("丢弃");
        }
        v.addElement("取消");
        options = new String[v.size()];
        v.copyInto(options);
        v.removeAllElements();
        selectedIndex = 0;
        v = null;
        state = STATE_ITEM_OPTIONS;
        descLines = null;
    }

    /**
     * Open the inventory list; in store mode the cursor starts on the raw material category.
     */
    void openItemList(boolean i) 
    {
        // Resets every cursor and lists all categories in ItemConfig.itemTypes order.
        selectedIndex = 0;
        itemCursor = 0;
        subState = 0;
        listIndex = 0;
        detailIndex = 0;
        // typeIds is rebuilt on every open, because the shop and craft modes replace it with a
        // filtered list.
        typeIds = new int[ItemConfig.itemTypes.length];
        for (int j = 0; j < typeIds.length; j++) {
            typeIds[j] = ItemConfig.itemTypes[j].id;
        }
        // In store mode the cursor jumps to the first category named as raw materials, and stays
        // on 0 if there is none. Passing false leaves canStore as it is rather than clearing it.
        if (i) 
        {
            this.canStore = i;
            for (byte k = 0; k < typeIds.length; k++) 
            {
                if (ItemConfig.getTypeName(typeIds[k]).equals("生产原料")) 
                {
                    itemCursor = k;
                    break;
                }
            }
        }  
        descLines = null;
        state = STATE_BAG;
    }

    /**
     * Open the sell list.
     */
    void openSellList() {
        // Same reset as the bag with every category listed, but in the sell state, so
        // drawBagScreen adds the sell prefix to the category name.
        selectedIndex = 0;
        itemCursor = 0;
        subState = 0;
        listIndex = 0;
        detailIndex = 0;
        typeIds = new int[ItemConfig.itemTypes.length];
        for (int j = 0; j < typeIds.length; j++) {
            typeIds[j] = ItemConfig.itemTypes[j].id;
        }
        descLines = null;
        state = STATE_SELL_LIST;
    }

    /**
     * Open the equipment shop list.
     */
    void openShopList() 
    {
        selectedIndex = 0;
        itemCursor = 0;
        subState = 0;
        listIndex = 0;
        detailIndex = 0;
        // Collects the ids of types that are both equippable and flagged shopShow, in itemTypes
        // order. The ids pass through the Vector as decimal strings and are parsed back into
        // typeIds.
        Vector v = new Vector();
        for (int j = 0; j < ItemConfig.itemTypes.length; j++) 
        {
            if (ItemConfig.itemTypes[j].isEquippable && ItemConfig.itemTypes[j].shopShow) {
                v.addElement("".concat(String.valueOf(ItemConfig.itemTypes[j].id)));
            }
        }
        int vSize = v.size();
        typeIds = new int[vSize];
        for (int j = 0; j < vSize; j++) {
            typeIds[j] = Integer.parseInt((String) v.elementAt(j));
        }
        v = null;
        descLines = null;
        state = STATE_EQUIP_SHOP;
    }

    /**
     * Open the tool shop list.
     */
    void openToolList() {
        selectedIndex = 0;
        itemCursor = 0;
        subState = 0;
        listIndex = 0;
        detailIndex = 0;
        // Same filter as openShopList but on isUsable, so the tool shop lists usable types that
        // are offered in the shop.
        Vector v = new Vector();
        for (int j = 0; j < ItemConfig.itemTypes.length; j++) 
        {
            if (ItemConfig.itemTypes[j].isUsable && ItemConfig.itemTypes[j].shopShow) {
                v.addElement("".concat(String.valueOf(ItemConfig.itemTypes[j].id)));
            }
        }
        int vSize = v.size();
        typeIds = new int[vSize];
        for (int j = 0; j < vSize; j++) {
            typeIds[j] = Integer.parseInt((String) v.elementAt(j));
        }
        v = null;
        descLines = null;
        state = STATE_TOOL_SHOP;
    }

    /**
     * Enter craft target selection mode from item operation menu.
     */
    void openCraftTargets() {
        // The snapshot must be taken before the cursors are reset. It records the bag position,
        // the popup options and the selected stone, so handleCraftTargetKey or the forge
        // confirmation can restore them.
        savedState = state;
        savedItem = selectedItem;
        savedListIndex = listIndex;
        savedSubState = subState;
        savedItemCursor = itemCursor;
        savedOptions = options;
        selectedIndex = 0;
        itemCursor = 0;
        subState = 0;
        listIndex = 0;
        detailIndex = 0;
        // The target categories reuse the equipment-shop filter, but in this state the list shows
        // the player's own items of those categories, not shop stock.
        Vector v = new Vector();
        for (int j = 0; j < ItemConfig.itemTypes.length; j++) 
        {
            if (ItemConfig.itemTypes[j].isEquippable && ItemConfig.itemTypes[j].shopShow) {
                v.addElement("".concat(String.valueOf(ItemConfig.itemTypes[j].id)));
            }
        }
        int vSize = v.size();
        typeIds = new int[vSize];
        for (int j = 0; j < vSize; j++) {
            typeIds[j] = Integer.parseInt((String) v.elementAt(j));
        }
        v = null;
        descLines = null;
        state = STATE_CRAFT;
    }

    /**
     * Reset the menu item table.
     */
    void resetItemTable() {
        // Only releases the images cached by ItemConfig; typeIds, the cursors and state stay as
        // they are.
        ItemConfig.releaseImages();
    }

    /**
     * Draw the gold display in the top-left corner.
     */
    static void drawPanelHeader(Graphics g) {
        // A 60 by 15 panel at the origin holds the money icon at (3,3) and the gold figure from x
        // 10; the method is static so other screens can draw the same header.
        GameScreen.drawPanel(g, 0, 0, 60, 15, 0, 0, 100, -1, -1, 0xff, 5, 2, false, false, 0);
        g.drawImage(GameScreen.moneyImage, 3, 3, 0);
        GameScreen.drawNumber(g, GameScreen.gold, 10, 3);
    }

    /**
     * Draw the shop main menu.
     */
    void drawMainMenu(Graphics g) 
    {
        s.drawBackground(g);
        drawPanelHeader(g);
        String[] items = new String[5];
        // Panel width is twice the width of a four-character label, and height is five rows plus
        // 20 pixels of padding; both are centred by halving the free space with a right shift.
        int maxWidth = GameCanvas.font.stringWidth("修理装备") * 2;
        int rowHeight = GameCanvas.font.getHeight();
        // Array positions must match the case numbers in handleMainKey: 0 buy equipment, 1 buy
        // tools, 2 sell, 3 leave, 4 party heal.
        items[0] = "购买装备";
        items[1] = "购买道具";
        items[2] = "卖出物品";
        items[3] = "退出商店";
        items[4] = "生命恢复";
        int panelHeight = items.length * rowHeight + 20;
        drawOptionList(g, items, (GameScreen.canvas.getWidth() - maxWidth) >> 1, (GameScreen.canvas.getHeight() - panelHeight) >> 1, maxWidth, panelHeight, selectedIndex);
        items = null;
        GameScreen.drawOverlay(g, true, true);
    }

    /**
     * Draw a popup option list with a cursor.
     */
    void drawOptionList(Graphics g, String[] items, int px, int py, int pw, int ph, int focusIndex) {
        // Labels start 30 pixels in and 10 down, one font height per row; the cursor sits 5 pixels
        // in, on the focused row.
        GameScreen.drawPanel(g, px, py, pw, ph, 0, 0, 100, -1, -1, 0xff, 5, 3, true, false, 0);
        // The caller's colour is saved and restored so the white text colour does not carry into
        // later drawing.
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);

        int rowHeight = GameCanvas.font.getHeight();
        for (int i = 0; i < items.length; i++) 
        {
            Util.drawColoredText(canvas, g, items[i], px + 30, py + 10 + i * rowHeight, 0);
        }

        // animTick2 / 6 % 2 flips between 0 and 1 every six ticks, so the cursor bobs sideways by
        // 0 or 2 pixels.
        g.drawImage(GameScreen.cursorImage2, px + 5 + (GameScreen.animTick2 / 6 % 2) * 2, py + 10 + focusIndex * rowHeight, 0);
 
        g.setColor(oldColor);
    }

    /**
     * Handle main menu key navigation and command confirmation.
     */
    void handleMainKey(int key) {
        // Codes 50, 56 and 53 are the 2, 8 and 5 number keys, and the negative codes are the
        // device's other keys. -7 leaves the shop; -6, -5 and 5 confirm the highlighted entry; -1
        // and 2 move up; -2 and 8 move down.
        switch (key) {
            case -7:
                exitMenu();
                break;
            case -6:
            case -5:
            case 53:
                switch (selectedIndex) {
                    case 0:
                        openShopList();
                        break;
                    case 1:
                        openToolList();
                        break;
                    case 2:
                        openSellList();
                        break;
                    case 3:
                        exitMenu();
                        break;
                    case 4:
                        // Healing uses the two-press confirmation: the first press only shows the
                        // prompt, and the cost is charged on a later press made while
                        // GameScreen.confirmPending is set.
                        if (!GameScreen.confirmPending) 
                        {
                            GameScreen.showConfirm("队伍生命全部恢复，收费500金币，是否确定");
                        } 
                        else 
                        {
                            GameScreen.confirmPending = false;
                            // The balance is computed first, so the check happens before anything
                            // is spent. Example: 450 gold gives -50, so the heal is refused and
                            // gold stays at 450; with 800 gold it drops to 300 and healParty runs.
                            long lGold = GameScreen.gold - 500;
                            if (lGold < 0) 
                            {
                                Alerts.showNotEnoughGold();
                                GameScreen.refreshNeeded = true;
                            } 
                            else 
                            {
                                GameScreen.gold = lGold;
                                s.healParty();
                                GameScreen.showMessage("队伍已经恢复到最佳状态", null);
                                GameScreen.refreshNeeded = true;
                            }
                        }

                        break;
                }
                break;
            case -1:
            case 50:
                // Up wraps from the first entry to index 4 and down wraps back to 0, matching the
                // five entries drawn.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 4;
                }
                break;
            case -2:
            case 56:
                selectedIndex++;
                if (selectedIndex >= 5) 
                {
                    selectedIndex = 0;
                }
                break;
        }
    }

    /**
     * Handle shop list key navigation, item detail switch and purchase confirmation.
     */
    void handleBuyKey(int key) {
        switch (key) {
            case -7:
                // Back from the item list returns to the strip and rewinds listIndex. Back from
                // the strip returns to the home menu, or, in the craft state, restores the
                // snapshot taken by openCraftTargets.
                if (subState == 0) 
                {
                    if (state == STATE_CRAFT) 
                    {
                        openItemList(false);
                        state = savedState;
                        listIndex = savedListIndex;
                        itemCursor = savedItemCursor;
                        subState = savedSubState;
                        selectedItem = savedItem;
                    } 
                    else 
                    {
                        state = STATE_HOME;
                        selectedIndex = 0;
                    }
                } 
                else if (subState == 1) 
                {
                    subState = 0;
                    listIndex = 0;
                    descLines = null;
                }
                break;
            case -6:
            case -5:
            case 53:
                if (subState == 0) {
                    // A category with no visible shop ids cannot be entered.
                    if (ItemConfig.getVisibleDetailIds(typeIds[itemCursor]).length == 0) {
                        return;
                    }
                    subState = 1;
                    listIndex = 0;
                } 
                else if (subState == 1) 
                {
                    // Purchase path: the first confirm press shows the name and price, and the
                    // next press, made with confirmPending set, charges getItemPrice, builds a new
                    // item with createItem and hands it to addItemReward.
                    int id = typeIds[itemCursor];
                    int[] detailIds = ItemConfig.getVisibleDetailIds(id);
                    if (detailIds.length == 0) {
                        return;
                    }
                    int pid = detailIds[listIndex];
                    if (!GameScreen.confirmPending) {
                        GameScreen.showConfirm("是否确定购买 ".concat(String.valueOf(ItemConfig.getItemTitle(null, pid, s)).concat(" ? 价格 ".concat(String.valueOf(ItemConfig.getItemPrice(pid, s)).concat(" 金币!")))));
                    } else {
                        GameScreen.confirmPending = false;
                        int cost = ItemConfig.getItemPrice(pid, s);
                        // Example: with 300 gold and a price of 500 the result is -200, so the
                        // purchase is refused and nothing is created.
                        if (GameScreen.gold - cost < 0) {
                            Alerts.showNotEnoughGold();
                            return;
                        }
                        GameScreen.gold -= cost;
                        ItemConfig newItem = s.createItem(pid);
                        s.addItemReward(newItem);
                        newItem = null;
                        GameScreen.showMessage("购买成功！已经放入行囊", null);
                    }
                }
                break;
            case -3:
            case 52:
                // Left and right move between categories while on the strip, and page the
                // description while inside a list, wrapping at both ends.
                if (subState == 0) {
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = typeIds.length - 1;
                    }
                } else if (subState == 1) {
                    descScroll--;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case -4:
            case 54:
                if (subState == 0) {
                    itemCursor++;
                    if (itemCursor >= typeIds.length) {
                        itemCursor = 0;
                    }
                } else if (subState == 1) {
                    descScroll++;
                    if (descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;
            case -1:
            case 50:
                // Up and down act only inside a list: they clear descLines so the new row's
                // description is rewrapped, and wrap listIndex over the visible shop ids.
                if (subState == 1) {
                    descLines = null;
                    int id = typeIds[itemCursor];
                    int[] detailIds = ItemConfig.getVisibleDetailIds(id);
                    if (detailIds.length == 0) {
                        return;
                    }
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = detailIds.length - 1;
                    }
                }
                break;
            case -2:
            case 56:
                if (subState == 1) {
                    descLines = null;
                    int id = typeIds[itemCursor];
                    int[] detailIds = ItemConfig.getVisibleDetailIds(id);
                    if (detailIds.length == 0) {
                        return;
                    }
                    listIndex++;
                    if (listIndex >= detailIds.length) {
                        listIndex = 0;
                    }
                }
                break;
        }

    }

    /**
     * Compute the selling price of an item from its price and remaining durability.
     */
    int calcSellPrice(ItemConfig item) {
        // Half the price is spread over the full durability and multiplied by what is left, with
        // integer division before the multiply. Example: price 1000, 50 max uses and 20 left gives
        // 1000/2/50*20 = 200; price 30 gives 15/50 = 0, which is raised to the floor of 10.
        int pid = item.itemId;
        int count = item.useCount;
        int unitPrice = ItemConfig.getItemPrice(pid, s);

        int group = ItemConfig.getMaxUseCount(pid, s);
        int sellPrice = unitPrice / 2 / group * count;
        if (sellPrice < 10) {
            sellPrice = 10;
        }
        return sellPrice;
    }

    /**
     * Handle key events for the inventory list.
     */
    void handleItemActionKey(int key) 
    {
        switch (key) 
        {
            // Back on the strip leaves the whole menu through exitMenu; back inside a list returns
            // to the strip and drops the cached description.
            case -7:
                if (subState == 0) 
                {
                    exitMenu();
                    selectedIndex = 0;
                } 
                else if (subState == 1) 
                {
                    subState = 0;
                    listIndex = 0;
                    descLines = null;
                } 
                else if (subState == 2) 
                {
                    subState = 1;
                }
                break;
            case -6:
            case -5:
            case 53:
                // Confirm on the strip enters the list only when the category holds at least one
                // item; inside the list it opens the option popup for the highlighted item.
                if (subState == 0) {
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    if (items != null && items.size() > 0) {
                        subState = 1;
                        listIndex = 0;
                        break;
                    }
                    return;
                } else if (subState == 1) {
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    // The Vector from getItems is indexed directly, so listIndex has to stay below
                    // its size; the removal paths in executeSelectedOption and handleSellKey step
                    // it back after removing an item.
                    showItemOptions((ItemConfig) items.elementAt(listIndex));
                    items = null;
                }
                break;
            case -3:
            case 52:
                if (subState == 0) {
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = typeIds.length - 1;
                    }
                    // Changing category releases ItemConfig's cached images before another
                    // category's icons are drawn.
                    ItemConfig.releaseImages();
                } else if (subState == 1) {
                    descScroll--;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case -4:
            case 54:
                if (subState == 0) {
                    itemCursor++;
                    if (itemCursor >= typeIds.length) 
                    {
                        itemCursor = 0;
                    }
                    ItemConfig.releaseImages();
                } 
                else if (subState == 1) 
                {
                    descScroll++;
                    if (descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;
            case -2:
            case 56:
                // Moving between items returns early when the category vector is null or empty;
                // otherwise listIndex wraps, for example from the last of 4 items (index 3) back
                // to 0.
                if (subState == 1) {
                    descLines = null;
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    if (items == null) {
                        return;
                    }
                    int itemNum = items.size();
                    if (itemNum <= 0) {
                        return;
                    }
                    listIndex++;
                    if (listIndex >= itemNum) {
                        listIndex = 0;
                    }
                    items = null;
                }
                break;
            case -1:
            case 50:
                if (subState == 1) {
                    descLines = null;
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    if (items == null) {
                        return;
                    }
                    int itemNum = items.size();
                    if (itemNum <= 0) {
                        return;
                    }
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = itemNum - 1;
                    }
                    items = null;
                }
                break;
        }
    }

    /**
     * Handle item menu popup key navigation.
     */
    void handleOptionKey(int key) {
        // Back closes the popup through cancelMenu, confirm runs executeSelectedOption for
        // options[selectedIndex], and up and down wrap over options.length.
        switch (key) {
            case -7:
                cancelMenu();
                break;
            case -6:
            case -5:
            case 53:
                executeSelectedOption();
                break;
            case -2:
            case 56:
                selectedIndex++;
                if (selectedIndex >= options.length) {
                    selectedIndex = 0;
                }
                break;
            case -1:
            case 50:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = options.length - 1;
                }
                break;
        }
    }

    /**
     * Use up one charge of a consumable item, or remove the item;
     * returns how many items of its type remain.
     */
    int consumeItem(ItemConfig item) {
        // Stackable items, quest items and raw materials lose one use and stay while useCount is
        // still above 0; any other item, or one that reached 0, is removed from its type's vector.
        // Example: a stackable item with useCount 3 drops to 2 and stays; with 1 it drops to 0 and
        // is removed. The returned count lets callers leave a list that has become empty.
        int typeId = ItemConfig.getTypeIndex(item.itemId, s);
        Vector v = s.getItems(typeId);
        if (ItemConfig.isStackable(item.itemId, s) || ItemConfig.getTypeName(typeId).indexOf("任务道具") != -1 || ItemConfig.getTypeName(typeId).indexOf("生产原料") != -1) 
        {
            item.useCount--;
            System.out.println("it.useCount ===".concat(String.valueOf(item.useCount)));
            if (item.useCount > 0) {
                return v.size();
            }
        }
        v.removeElement(item);
        return v.size();
    }

    /**
     * Execute the currently selected item operation.
     */
    void executeSelectedOption() {
        // Options are matched by their label text, so these strings must equal the ones added in
        // showItemOptions and showCraftOptions.
        String option = options[selectedIndex];

        if (option.equals("放入家宅")) 
        {
            // Store: HouseMenu.addItem takes the item and it is removed from the bag vector.
            // listIndex steps back one, clamped at 0, so storing the item on row 2 of 3 leaves the
            // cursor on row 1. A category that becomes empty sends the view back to the strip.
            HouseMenu.addItem(selectedItem, true);
            int typeId = ItemConfig.getTypeIndex(selectedItem.itemId, s);
            Vector v = s.getItems(typeId);
            v.removeElement(selectedItem);
            listIndex--;
            if (listIndex < 0) {
                listIndex = 0;
            }
            if (v.size() <= 0) {
                subState = 0;
                listIndex = 0;
                descLines = null;
            }
            cancelMenu();
            GameScreen.showMessage("已放入家宅仓库", null);
        } 
        else if (option.equals("开始锻造")) 
        {
            // Forge confirmation: savedItem is the stone chosen earlier, and selectedItem is the
            // equipment picked in the craft list.
            if (!GameScreen.confirmPending) 
            {
                GameScreen.showConfirm("是否确定用 ".concat(String.valueOf(ItemConfig.getItemTitle(savedItem, savedItem.itemId, s)).concat(" 对 ".concat(String.valueOf(ItemConfig.getItemTitle(selectedItem, selectedItem.itemId, s)).concat(" 进行锻造?")))));
            } else 
            {
                GameScreen.confirmPending = false;
                // The forge limit is checked only after confirmation; at the limit nothing changes
                // and the popup stays open.
                if (selectedItem.getForgeCount() >= ItemConfig.getMaxForgeCount(selectedItem.itemId, s)) 
                {
                    GameScreen.showMessage("此装备已经达到锻造次数上限，无法继续锻造！", null);
                    return;
                }
                // The stone object is added to the equipment's forgeStones and then consumed from
                // the bag. The bag is then rebuilt and returns to the category that was open when
                // forging began; openItemList resets listIndex, so the cursor lands on the first
                // item.
                selectedItem.forgeStones.addElement(savedItem);
                consumeItem(savedItem);
                openItemList(false);
                itemCursor = savedItemCursor;
                subState = 0;
                savedItem = null;
                GameScreen.showMessage("已经锻造完成！", null);
            }
        } 
        else if (option.equals("丢弃")) 
        {
            // Discard goes through consumeItem, so a stackable item loses one use per discard
            // rather than the whole stack. The returned count decides whether to fall back to the
            // strip or keep the list with listIndex stepped back.
            if (!GameScreen.confirmPending) 
            {
                GameScreen.showConfirm("是否确定丢弃 ".concat(String.valueOf(ItemConfig.getItemTitle(selectedItem, selectedItem.itemId, s)).concat(" ?")));
            } else 
            {
                GameScreen.confirmPending = false;
                int itemNum = consumeItem(selectedItem);
                if (itemNum <= 0) 
                {
                    cancelMenu();
                    subState = 0;
                    listIndex = 0;
                    descLines = null;
                } else 
                {
                    listIndex--;
                    if (listIndex < 0) 
                    {
                        listIndex = 0;
                    }
                    cancelMenu();
                }
                GameScreen.showMessage("已经丢弃", null);
            }
        } 
        else if (option.equals("修理装备")) 
        {
            // Repair cost: unit = price / max uses / 2, multiplied by the missing uses and never
            // below 100. Example: price 1000, 50 max uses and 30 left gives 10 * 20 = 200; an item
            // at full durability gives 0 and is charged 100.
            int price = ItemConfig.getItemPrice(selectedItem.itemId, s);
            int sells = ItemConfig.getMaxUseCount(selectedItem.itemId, s);
            int unit = price / sells / 2;
            int evalCost = unit * (sells - selectedItem.useCount);
            if (evalCost < 100) 
            {
                evalCost = 100;
            }
            if (!GameScreen.confirmPending) 
            {
                GameScreen.showConfirm("完全修理此装备需要".concat(String.valueOf(evalCost).concat("金币，是否确定？")));
            } else {
                GameScreen.confirmPending = false;
                // Gold is charged only on the confirmed press, and only if enough is held; the
                // repair then restores useCount to the maximum.
                if (GameScreen.gold - evalCost < 0) {
                    Alerts.showNotEnoughGold();
                    return;
                }
                GameScreen.gold -= evalCost;
                selectedItem.useCount = ItemConfig.getMaxUseCount(selectedItem.itemId, s);
                GameScreen.showMessage("已经完全修复！", null);
                cancelMenu();
            }
        } else if (option.equals("取消")) {
            cancelMenu();
        } else if (option.equals("给予装备")) 
        {
            // Hands control to the game screen's member picker; the popup state is left unchanged
            // here.
            s.pickMemberToEquip();
        } 
        else if (option.equals("锻造装备")) 
        {
            // Starts forging: openCraftTargets stores the current item as savedItem, and the
            // player then picks the target equipment.
            openCraftTargets();
            GameScreen.showMessage("选择您要锻造的装备!", null);
        } 
        else if (option.equals("给予使用")) 
        {
            // Give-and-use path. Item id 9 is refused with a message, and items whose type index
            // is 10 go through a battle-only route; every other item goes to s.useSelectedItem.
            int pid = selectedItem.itemId;
            ItemConfig.getTypeIndex(pid, s);
            if (selectedItem.itemId == 9) 
            {
                GameScreen.showMessage("钥匙只能在开启宝箱时使用", null);
                return;
            } 
            else 
            {
                if (ItemConfig.getTypeIndex(selectedItem.itemId, s) == 10) 
                {
                    // Outside battle, when currentUnit2 is null, only a message is shown, and in a
                    // fixed battle the item is refused as well; otherwise the usual two-press
                    // confirmation applies.
                    if(s.currentUnit2 == null)
                    {
                    	GameScreen.showMessage("捕缚符只能在战斗中使用！", null);
                    }
                    else
                    {
                        if(s.fixedBattle)
                        {
                        	GameScreen.showMessage("捕缚符只能对野生怪使用！", null);
                            return;
                        }
                        if (!GameScreen.confirmPending) 
                        {
                            GameScreen.showConfirm("是否确定使用 ".concat(String.valueOf(ItemConfig.getItemTitle(null, pid, s)).concat(" ?")));
                        } 
                        else 
                        {
                            GameScreen.confirmPending = false;
                            // The success roll against the current opponent is passed to the
                            // battle screen, and the bag is tidied only when consumeBattleItem
                            // reports that something was used up.
                            boolean success = s.rollSuccess(selectedItem, s.currentUnit2);
                            s.getBattleScreen().startControl(success);
                            
                            if (s.consumeBattleItem(selectedItem)) 
                            {
                                // The remaining count of the item's type decides between returning
                                // to the strip and stepping listIndex back, as in discard.
                                Vector itemsOfType = s.getItems(ItemConfig.getTypeIndex(selectedItem.itemId, s));
                                int count = itemsOfType.size();
                                itemsOfType = null;
                                
                                if (count <= 0) 
                                {
                                    cancelMenu();
                                    subState = 0;
                                    listIndex = 0;
                                    descLines = null;
                                } 
                                else 
                                {
                                    listIndex--;
                                    if (listIndex < 0) {
                                        listIndex = 0;
                                    }
                                }
                            }
                            cancelMenu();
                        }
                    }
                    // Returns in every case, so this battle-only item never reaches
                    // useSelectedItem.
                    return;
                } 

                s.useSelectedItem();
            }
        }
    }

    public void onActivate() {

    }

    /**
     * Handle key events while choosing the material item for crafting.
     */
    void handleCraftTargetKey(int key) {
        // Same navigation as the bag, but confirm opens showCraftOptions for the chosen target.
        // Back from the strip restores the saved bag position, stone and popup options, landing in
        // the saved state, which is the item options popup that started the forge.
        switch (key) {
            case -7:
                if (subState == 0) 
                {
                    if (state == STATE_CRAFT) 
                    {
                        // openItemList first rebuilds typeIds with all categories, because the
                        // saved itemCursor indexes that full list and not the filtered craft list.
                        openItemList(false);
                        state = savedState;
                        listIndex = savedListIndex;
                        itemCursor = savedItemCursor;
                        subState = savedSubState;
                        selectedItem = savedItem;
                        options = savedOptions;
                    }
                } else if (subState == 1) {
                    subState = 0;
                    listIndex = 0;
                    descLines = null;
                }
                break;
            case -6:
            case -5:
            case 53:
                if (subState == 0) {
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    if (items != null && items.size() > 0) {
                        subState = 1;
                        listIndex = 0;
                        break;
                    }
                    return;
                } else if (subState == 1) {
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    showCraftOptions((ItemConfig) items.elementAt(listIndex));
                    items = null;
                }
                break;
            case -3:
            case 52:
                if (subState == 0) {
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = typeIds.length - 1;
                    }
                } else if (subState == 1) {
                    descScroll--;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case -4:
            case 54:
                if (subState == 0) {
                    itemCursor++;
                    if (itemCursor >= typeIds.length) 
                    {
                        itemCursor = 0;
                    }
                } 
                else if (subState == 1) 
                {
                    descScroll++;
                    if (descScroll >= descLines.length) 
                    {
                        descScroll = 0;
                    }
                }
                break;
            case -1:
            case 50:
                if (subState == 1) {
                    descLines = null;
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    if (items == null) {
                        return;
                    }
                    int itemNum = items.size();
                    if (itemNum <= 0) {
                        return;
                    }
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = itemNum - 1;
                    }
                    items = null;
                }
                break;
            case -2:
            case 56:
                if (subState == 1) {
                    descLines = null;
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    if (items == null) {
                        return;
                    }
                    int itemNum = items.size();
                    if (itemNum <= 0) {
                        return;
                    }
                    listIndex++;
                    if (listIndex >= itemNum) {
                        listIndex = 0;
                    }
                    items = null;
                }
                break;
        }
    }

    /**
     * Handle key events for the sell list.
     */
    void handleSellKey(int key) 
    {
        switch (key) 
        {
            // Back from the strip returns to the home menu; back from a list returns to the strip.
            case -7:
                if (subState == 0) 
                {
                    state = STATE_HOME;
                    selectedIndex = 0;
                } 
                else if (subState == 1) 
                {
                    subState = 0;
                    listIndex = 0;
                    descLines = null;
                }
                else if (subState == 2)
                {
                    subState = 1;
                }
                break;
            case -6:
            case -5:
            case 53:
                if (subState == 0) {
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    if (items != null && items.size() > 0) {
                        subState = 1;
                        listIndex = 0;
                        break;
                    }
                    return;
                } 
                else if (subState == 1) {
                    // The price is recomputed on each press from the item's current durability.
                    // The first press asks with that price; the confirmed press adds it to gold,
                    // removes the item and steps listIndex back, returning to the strip once the
                    // category is empty.
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    ItemConfig item = (ItemConfig) items.elementAt(listIndex);
                    int sellPrice = calcSellPrice(item);
                    if (!GameScreen.confirmPending) {
                        GameScreen.showConfirm("是否确定出售 ".concat(String.valueOf(ItemConfig.getItemTitle(item, item.itemId, s)).concat(" 价格为".concat(String.valueOf(sellPrice).concat("?")))));
                    } else {
                        GameScreen.confirmPending = false;
                        GameScreen.gold += sellPrice;
                        items.removeElement(item);
                        listIndex--;
                        if (listIndex < 0) {
                            listIndex = 0;
                        }
                        if (items.size() <= 0) {
                            subState = 0;
                            listIndex = 0;
                        }
                        GameScreen.showMessage("金币增加 ".concat(String.valueOf(sellPrice).concat(" !")), null);
                        descLines = null;
                    }
                }
                break;
            case -3:
            case 52:
                if (subState == 0) {
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = typeIds.length - 1;
                    }
                } else if (subState == 1) {
                    descScroll--;
                    if (descScroll < 0) {
                        descScroll = descLines.length - 1;
                    }
                }
                break;
            case -4:
            case 54:
                if (subState == 0) {
                    itemCursor++;
                    if (itemCursor >= typeIds.length) {
                        itemCursor = 0;
                    }
                } else if (subState == 1) {
                    descScroll++;
                    if (descScroll >= descLines.length) {
                        descScroll = 0;
                    }
                }
                break;
            case -1:
            case 50:
                if (subState == 1) {
                    descLines = null;
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    if (items == null) {
                        return;
                    }
                    int itemNum = items.size();
                    if (itemNum <= 0) {
                        return;   
                    }
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = itemNum - 1;
                    }
                }
                break;
            case -2:
            case 56:
                if (subState == 1) {
                    descLines = null;
                    int id = typeIds[itemCursor];
                    Vector items = s.getItems(id);
                    if (items == null) {
                        return;
                    }
                    int itemNum = items.size();
                    if (itemNum <= 0) {
                        return;
                    }
                    listIndex++;
                    if (listIndex >= itemNum) {
                        listIndex = 0;
                    }
                }
                break;
        }
    }

    /**
     * Routes each key by state; STATE_CRAFT_OPTIONS shares handleOptionKey with the item options,
     * and cancelMenu later tells the two apart by state.
     */
    void handleKey(int key) {
        switch (state) {
            case STATE_HOME:
                handleMainKey(key);
                break;
            case STATE_CRAFT:
                handleCraftTargetKey(key);
                break;
            case STATE_EQUIP_SHOP:
                handleBuyKey(key);
                break;
            case STATE_TOOL_SHOP:
                handleBuyKey(key);
                break;
            case STATE_SELL_LIST:
                handleSellKey(key);
                break;
            case STATE_BAG:
                handleItemActionKey(key);
                break;
            case STATE_ITEM_OPTIONS:
                handleOptionKey(key);
                break;
            case STATE_CRAFT_OPTIONS:
                handleOptionKey(key);
                break;
        }
    }

    /**
     * Leave the shop and possibly continue with result menu.
     */
    void exitMenu() {
        // Clearing canStore here means a later openItemList(false) does not offer storing.
        if (canStore) {
            canStore = false;
        }
        // Without a shop token the dialog is cleared; with one, the token is released and the
        // script shop is closed.
        if (GameScreen.shopToken == null) {
            GameScreen.clearDialog();
        } else 
        {
            s.releaseToken(GameScreen.shopToken);
            s.closeScriptShop();
        }
        // resetItemTable is called through GameScreen.currentScreen before that reference is
        // cleared, because clearing it first would leave nothing to call it on.
        GameScreen.currentScreen.resetItemTable();
        GameScreen.currentScreen = null;
    }

    /**
     * Render the current state panel.
     */
    void draw(Graphics g) {
        // The craft list uses the shop layout, and both option popups are drawn over the bag
        // layout.
        switch (state) {
            case STATE_CRAFT:
            case STATE_EQUIP_SHOP:
            case STATE_TOOL_SHOP:
                drawShopScreen(g);
                break;
            case STATE_ITEM_OPTIONS:
            case STATE_CRAFT_OPTIONS:
                drawOptionPanel(g);
                break;
            case STATE_HOME:
                drawMainMenu(g);
                break;
            case STATE_SELL_LIST:
            case STATE_BAG:
                drawBagScreen(g);
                break;
        }
    }

    /**
     * Render the inventory / sell list screen.
     */
    void drawBagScreen(Graphics g) 
    {
        // Layout from the top: the 15-pixel gold header, a 34-pixel category strip at y 15, the
        // item list from y 51, and at the bottom a description panel 45 pixels tall, or 60 on
        // screens at least 320 tall.
        int x1 = 0;
        int width = canvas.getWidth();
        int oldColor = g.getColor();
        s.drawBackground(g);

        int upPaneHeight = 34;
        drawPanelHeader(g);
        int y1 = 15;
        GameScreen.drawPanel(g, x1, y1, canvas.getWidth(), upPaneHeight, 0, 0, 0, 200, 200, 200, 5, 2, true, false, 0);
        drawItemIcons(g, x1 + 14, width, y1 + 8, upPaneHeight);

        int y2 = y1 + (upPaneHeight + 2);
        int aHeight = 45;
        if (canvas.getHeight() >= 320) {
            aHeight = 60;
        }
        GameScreen.drawPanel(g, x1, canvas.getHeight() - aHeight, width, aHeight, 0, 0, 0, 150, 150, 150, 5, 2, true, false, 0);
        g.setColor(255, 255, 255);
        // On the strip, the bottom panel shows the category name, centred, with the sell prefix
        // added in the sell state.
        if (subState == 0) {
            String name = ItemConfig.getTypeName(typeIds[itemCursor]);
            if (state == STATE_SELL_LIST) {
                name = "卖 ".concat(String.valueOf(name));
            }
            Util.drawOutlinedString(g, name, (canvas.getWidth() - GameCanvas.font.stringWidth(name)) >> 1, canvas.getHeight() - GameCanvas.font.getHeight() - ((aHeight - GameCanvas.font.getHeight()) >> 1), 0xE9FBA0, 0x333F01, 0);
        } else {
            // Inside a list, the highlighted item's intro is wrapped to width - 10 only when
            // descLines is null, so the wrap runs once per selection rather than on every frame.
            if (descLines == null) {
                ItemConfig item = (ItemConfig) (s.getItems(typeIds[itemCursor]).elementAt(listIndex));
                String desc = ItemConfig.getItemIntro(item, item.itemId, s);
                descLines = Util.wrapText(desc, width - 10, canvas);
                desc = null;
                descScroll = 0;
                item = null;
            }
            int rowHeight = GameCanvas.font.getHeight();
            // Counts the lines that fit and the spare pixels used to centre them. Example: aHeight
            // 45 with a 16-pixel font gives 2 lines and 10 spare pixels, so the text moves down 5.
            int drawLines = (aHeight - 3) / rowHeight;
            int remain = aHeight - 3 - drawLines * rowHeight;
            int rx = 5;
            int ry = canvas.getHeight() - aHeight;
            // Page arrows appear on the left when earlier lines exist and on the right when more
            // lines follow; they bob by 0 or 2 pixels every four ticks.
            if (descScroll > 0) 
            {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, x1 + (GameScreen.animTick2 / 4 % 2) * 2, canvas.getHeight() - aHeight + 10 + (upPaneHeight - GameScreen.pageArrow.getHeight() >> 1), 8, 14, 0);
            }
            if (descScroll < descLines.length - 1) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, x1 + width - 8 - (GameScreen.animTick2 / 4 % 2) * 2, canvas.getHeight() - aHeight + 10 + (upPaneHeight - GameScreen.pageArrow.getHeight() >> 1), 8, 14, 1);
            }
            for (int i = 0; i < drawLines; i++) {
                if (descScroll + i < descLines.length) {
                    Util.drawColoredText(canvas, g, descLines[descScroll + i], rx + 10, ry + 10 + i * rowHeight + (remain / 2), 0);
                }
            }
        }

        // The list fills the height that is left after the strip, 4 spacing pixels, the
        // description panel and the 15-pixel header. Example: a 320-pixel screen gives 320 - 34 -
        // 4 - 60 - 15 = 207.
        int listHeight = canvas.getHeight() - upPaneHeight - 4 - aHeight - 15;
        int itemRectWidth = 16;
        int itemRectHeight = 16;
        // Icons in the quest item category are drawn in 14-pixel cells; all other categories use
        // 16.
        if (ItemConfig.getTypeName(typeIds[itemCursor]).equals("任务道具")) 
        {
            itemRectWidth = 14;
            itemRectHeight = 14;
        }
        GameScreen.drawPanel(g, x1, y2, width, listHeight, 0, 0, 0, 150, 150, 150, 2, 2, true, false, itemRectHeight);
        // The list shows its cursor and frame only while subState is 1.
        drawItemList(g,
        s.getItems(typeIds[itemCursor]), 
        5, 
        y2 + 10, 
        canvas.getWidth() - 10, 
        listHeight - 10, 
        listIndex, 
        subState == 1, 
        itemRectWidth, itemRectHeight);

        GameScreen.drawOverlay(g, true, true);
        g.setColor(oldColor);
    }

    /**
     * Render the shop list or the craft target list.
     */
    void drawShopScreen(Graphics g)
    {
        // Same structure as drawBagScreen, but with a 40-pixel strip, a taller description panel
        // from 300 pixels of height, and text wrapped to width - 32.
        int x1 = 0;
        int width = canvas.getWidth();
        int oldColor = g.getColor();
        s.drawBackground(g);
        int upPaneHeight = 40;

        drawPanelHeader(g);
        int y1 = 15;
        GameScreen.drawPanel(g, x1, y1, canvas.getWidth(), upPaneHeight, 0, 0, 0, 200, 200, 200, 5, 2, true, false, 0);
        drawItemIcons(g, x1 + 18, width, y1 + 12, upPaneHeight);

        int y2 = y1 + (upPaneHeight + 2);
        int aHeight = 45;
        if (canvas.getHeight() >= 300) {
            aHeight = 60;
        }
        GameScreen.drawPanel(g, x1, canvas.getHeight() - aHeight, width, aHeight, 0, 0, 0, 150, 150, 150, 5, 2, true, false, 0);
        g.setColor(255, 255, 255);
        String buyOrSellTitle = null;
        if (subState == 0) {
            // The strip caption starts with forge in the craft state and with buy otherwise.
            if (state == STATE_CRAFT) {
                buyOrSellTitle = "锻造 ";
            } else {
                buyOrSellTitle = "买 ";
            }
            buyOrSellTitle += ItemConfig.getTypeName(typeIds[itemCursor]);

            Util.drawColoredText(canvas, g, buyOrSellTitle, (canvas.getWidth() - GameCanvas.font.stringWidth(buyOrSellTitle)) >> 1, canvas.getHeight() - GameCanvas.font.getHeight() - ((aHeight - GameCanvas.font.getHeight()) >> 1), 0);
        }
        else
        {
        	if (descLines == null) 
            {
                int pids[] = ItemConfig.getVisibleDetailIds(typeIds[itemCursor]);
                String desc = "";
                // In the craft state the description comes from the owned item at listIndex; in
                // the shops it comes from the visible shop id on that row, with no item instance.
                if (state == STATE_CRAFT) {
                    ItemConfig item = (ItemConfig) (s.getItems(typeIds[itemCursor]).elementAt(listIndex));
                    desc = ItemConfig.getItemIntro(item, item.itemId, s);
                    item = null;
                } else {
                    desc = ItemConfig.getItemIntro(null, pids[listIndex], s);
                }
                pids = null;
                descLines = Util.wrapText(desc, width - 32, canvas);
                desc = null;
                descScroll = 0;
            }
            int rowHeight = GameCanvas.font.getHeight();
            if (descScroll > 0) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, x1 + (GameScreen.animTick2 / 4 % 2) * 2, canvas.getHeight() - aHeight + (aHeight - GameScreen.pageArrow.getHeight() >> 1), 8, 14, 0);
            }
            if (descScroll < descLines.length - 1) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, x1 + width - 8 - (GameScreen.animTick2 / 4 % 2) * 2, canvas.getHeight() - aHeight + (aHeight - GameScreen.pageArrow.getHeight() >> 1), 8, 14, 1);
            }

            int drawLines = (aHeight - 3) / rowHeight;
            int remain = aHeight - 3 - drawLines * rowHeight;
            int rx = 5;
            int ry = canvas.getHeight() - aHeight;
            for (int i = 0; i < drawLines; i++) {
                if (descScroll + i < descLines.length) {
                    Util.drawColoredText(canvas, g, descLines[descScroll + i], rx + 13, ry + 10 + i * rowHeight + (remain / 2), 0);
                }
            }
        }
        int listHeight = canvas.getHeight() - upPaneHeight - 4 - aHeight - 15;
        GameScreen.drawPanel(g, x1, y2, width, listHeight, 0, 0, 0, 150, 150, 150, 2, 2, true, false, 0);

        int itemRectWidth = 16;
        int itemRectHeight = 16;
        if (ItemConfig.getTypeName(typeIds[itemCursor]).equals("任务道具")) 
        {
            itemRectWidth = 14;
            itemRectHeight = 14;
        }

        // Craft mode lists owned items with their durability; the shops list visible ids with
        // prices.
        if (state == STATE_CRAFT) {
            drawItemList(g,
            s.getItems(typeIds[itemCursor]), 
            5, 
            y2 + 12,
            canvas.getWidth() - 10, 
            listHeight - 10, 
            listIndex, 
            subState == 1, 
            itemRectWidth, itemRectHeight);
        } else {
            drawItemIdList(g,
                    ItemConfig.getVisibleDetailIds(typeIds[itemCursor]), 
                    5,
                    y2 + 12,
                    canvas.getWidth() - 10, 
                    listHeight - 10, 
                    listIndex, 
                    subState == 1, 
                    itemRectWidth, itemRectHeight);
        }
        GameScreen.drawOverlay(g, true, true);
        g.setColor(oldColor);
    }

    /**
     * Render modal options panel drawn above the current list screen.
     */
    void drawOptionPanel(Graphics g) {
        // The bag screen is redrawn underneath, so the popup appears over the list it came from.
        drawBagScreen(g);

        // the panel is four characters wide
        String option = "一二三四";
        int rowHeight = GameCanvas.font.getHeight();
        int panelWidth = GameCanvas.font.stringWidth(option) + 40;
        // Height is one row per option plus 20 pixels, and the box is centred on the canvas.
        int panelHeight = options.length * rowHeight + 20;
        int bx = (canvas.getWidth() - panelWidth) >> 1;
        int by = (canvas.getHeight() - panelHeight) >> 1;
        s.drawMenuBox(g, options, bx, by, panelWidth, panelHeight, selectedIndex, null);
    }

    /**
     * Render a list of owned items with icon, name and durability.
     */
    void drawItemList(Graphics g, Vector items, int x, int y, int listWidth, int listHeight, int selectedIndex, boolean contentRegion, int itemRectWidth, int itemRectHeight) {
        // Draws a window of rows that keeps selectedIndex visible; listLines is listHeight divided
        // by the larger of the font height and the icon size. Example: listHeight 120 with
        // 16-pixel rows gives 7 lines, and selecting row 9 of 12 draws rows 3 to 9 (drawFrom 3,
        // drawTo 10).
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        if (items.size() > 0) {
            int rowHeight = GameCanvas.font.getHeight();
            int listLines = listHeight / (rowHeight > itemRectHeight ? rowHeight : itemRectHeight);
            int cnt = items.size();
            int drawFrom;
            int drawTo;
            if (selectedIndex < listLines) {
                drawFrom = 0;
                drawTo = drawFrom + listLines < cnt ? drawFrom + listLines : cnt;
            } else {
                drawFrom = selectedIndex - (listLines - 1);
                drawTo = drawFrom + listLines < cnt ? drawFrom + listLines : cnt;
            }

            int drawY = y + 3;
            String desc;
            int[] rgb;
            for (int i = drawFrom; i < drawTo; i++) {
                ItemConfig it = (ItemConfig) items.elementAt(i);
                // The icon tile comes from the item's image sheet at getIconIndex; the cursor and
                // frame are added only for the selected row, and only while the list has focus.
                Util.drawTiled(GameScreen.canvas, g, ItemConfig.loadItemImage(it.itemId, s), x + itemRectWidth, drawY, itemRectWidth, itemRectHeight, ItemConfig.getIconIndex(it.itemId, s));
                if (selectedIndex == i && contentRegion) {
                    g.drawImage(GameScreen.cursorImage2, x + (contentRegion ? GameScreen.animTick2 / 6 % 2 * 3 : 0) - 4, drawY + (itemRectHeight - GameScreen.cursorImage2.getHeight()) / 2, 0);
                    g.drawImage(s.itemFrameImage, x + 16, drawY, 0);
                }
                // rows after the first are laid out with 16-pixel icons
                itemRectWidth = 16;
                itemRectHeight = 16;
                desc = ItemConfig.getItemTitle(it, it.itemId, s);
                // Each name is drawn in the colour that getNameColor gives for that item.
                rgb = ItemConfig.getNameColor(it.itemId, s);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                Util.drawOutlinedStringFont(g, desc, x + 18 + itemRectWidth, drawY + (itemRectHeight - rowHeight) / 2, rgb[0],
                   rgb[1], rgb[2], 14, 18, 0, GameCanvas.font, 0);
                // A positive useCount is shown as a number near the right edge; 0 or less shows
                // the broken marker instead.
                if (it.useCount > 0) 
                {
                    GameScreen.drawNumber(g, (long) it.useCount, x + listWidth - 33, drawY + (itemRectHeight - rowHeight) / 2 + ((rowHeight - 9) >> 1));
                } else 
                {
                    g.drawString("坏", x + listWidth - 33, drawY, 0);
                }
                desc = null;
                // Rows advance by the larger of font height and cell height, the same measure used
                // for listLines, so the window fits the panel.
                drawY += (rowHeight > itemRectHeight ? rowHeight : itemRectHeight);
            }
            // Scroll arrows above and below signal rows hidden before drawFrom or after drawTo.
            if (drawFrom > 0) 
            {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow, (canvas.getWidth() - 14) >> 1, y - 6 - (GameScreen.animTick2 / 6 % 2) * 2, 14, 8, 0);
            }
            if (drawTo < cnt) 
            {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow, (canvas.getWidth() - 14) >> 1, y + listHeight - (GameScreen.animTick2 / 6 % 2) * 2, 14, 8, 1);
            }
        } else {
            // An empty vector shows a centred placeholder instead of rows.
            String empty = "无物品";
            Util.drawColoredText(canvas, g, empty, x + (listWidth - GameCanvas.font.stringWidth(empty) >> 1), y + 20, 0);
            empty = null;
        }
        g.setColor(oldColor);
    }

    /**
     * Draw the row of category icons with the current category raised.
     */
    void drawItemIcons(Graphics g, int listShift, int ktr, int drawTop, int bh) {
        // Each category icon takes 16 pixels, and the leftover width is split to centre the row.
        // Example: 180 pixels wide gives 11 icons and 4 spare pixels, 2 on each side. Once
        // itemCursor passes the first screen, the window slides so the cursor is the last visible
        // icon: cursor 12 with 11 per line shows categories 2 to 12.
        int itemsPerLine = ktr / 16;
        int spacing = ktr % 16;
        int itemsToDraw = typeIds.length;
        int start;
        int end;

        if (itemCursor < itemsPerLine) {
            start = 0;
            end = start + itemsPerLine < itemsToDraw ? start + itemsPerLine : itemsToDraw;
        } else {
            start = itemCursor - (itemsPerLine - 1);
            end = start + itemsPerLine < itemsToDraw ? start + itemsPerLine : itemsToDraw;
        }

        int x = 0;
        Image img = null;
        for (int i = start; i < end; i++) {
            int rank = ItemConfig.getTypeIconIndex(typeIds[i], s);
            // The highlighted sheet marks the current category, which also bobs up by 1 or 3
            // pixels while the strip has focus (subState 0).
            img = itemCursor == i ? s.highlightIcons : s.normalIcons;
            Util.drawTiled(GameScreen.canvas, g, img, listShift + x * 16 + (spacing / 2) + 4, drawTop + 3 - (subState == 0 ? ((itemCursor == i ? (((GameScreen.animTick2 / 4) % 2) * 2 + 1) : 0)) : 0), 16, 16, rank);
            x++;
        }

        img = null;

        // Page arrows on the strip are shown only while a category is being chosen.
        if (subState == 0) 
        {
            if (start > 0) 
            {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, 0 + ((GameScreen.animTick2 / 6) % 2) * 2, drawTop + 3, 8, 14, 0);
            }
            if (end < itemsToDraw) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, (canvas.getWidth() - 8) - ((GameScreen.animTick2 / 6) % 2) * 2, drawTop + 3, 8, 14, 1);
            }
        }
    }

    /**
     * Render a list of shop items with icon, name and price.
     */
    void drawItemIdList(Graphics g, int[] ids, int x, int y, int listWidth, int listHeight, int selectedIndex, boolean contentRegion, int itemRectWidth, int itemRectHeight) {
        // Same windowing as drawItemList, applied to an array of shop ids instead of owned items.
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        if (ids.length > 0) {
            int rowHeight = GameCanvas.font.getHeight();
            int listLines = listHeight / (rowHeight > itemRectHeight ? rowHeight : itemRectHeight);
            int cnt = ids.length;
            int drawFrom;
            int drawTo;
            if (selectedIndex < listLines) {
                drawFrom = 0;
                drawTo = drawFrom + listLines < cnt ? drawFrom + listLines : cnt;
            } else {
                drawFrom = selectedIndex - (listLines - 1);
                drawTo = drawFrom + listLines < cnt ? drawFrom + listLines : cnt;
            }

            int drawY = y + 3;
            String desc;
            int[] rgb;
            for (int i = drawFrom; i < drawTo; i++) 
            {
                int id = ids[i];
                if (selectedIndex == i && contentRegion) {
                    g.drawImage(GameScreen.cursorImage2, x + (contentRegion ? GameScreen.animTick2 / 6 % 2 * 3 : 0) - 4, drawY + (itemRectHeight - GameScreen.cursorImage2.getHeight()) / 2, 0);
                }

                // Every row gets the frame, unlike drawItemList, where only the selected row has
                // one; the price from getItemPrice is drawn after the money icon.
                Util.drawTiled(GameScreen.canvas, g, ItemConfig.loadItemImage(id, s), x + 16, drawY, itemRectWidth, itemRectHeight, ItemConfig.getIconIndex(id, s));
                g.drawImage(s.itemFrameImage, x + 16, drawY, 0);

                desc = ItemConfig.getItemTitle(null, id, s);
                rgb = ItemConfig.getNameColor(id, s);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                Util.drawOutlinedStringFont(g, desc, x + 18 + itemRectWidth, drawY + (itemRectHeight - rowHeight) / 2, rgb[0],
                        rgb[1], rgb[2], 29, 28, 25, GameCanvas.font, 0);
                desc = null;
                int sells = ItemConfig.getItemPrice(id, s);
                g.drawImage(GameScreen.moneyImage, x + listWidth - 43, drawY + (itemRectHeight - rowHeight) / 2 + ((rowHeight - 9) >> 1), 0);
                GameScreen.drawNumber(g, (long) sells, x + listWidth - 33, drawY + (itemRectHeight - rowHeight) / 2 + ((rowHeight - 9) >> 1));

                drawY += (rowHeight > itemRectHeight ? rowHeight : itemRectHeight);
            }

            if (drawFrom > 0) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow, (canvas.getWidth() - 14) >> 1, y - 6 - (GameScreen.animTick2 / 6 % 2) * 2, 14, 8, 0);
            }

            if (drawTo < cnt) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow, (canvas.getWidth() - 14) >> 1, y + listHeight - (GameScreen.animTick2 / 6 % 2) * 2, 14, 8, 1);
            }
        } else {
            String empty = "无物品";
            Util.drawColoredText(canvas, g, empty, x + (listWidth - GameCanvas.font.stringWidth(empty) >> 1), y + 20, 0);
            empty = null;
        }
        g.setColor(oldColor);
    }
}
