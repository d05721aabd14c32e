/*
 * Runs the home screen: a house backdrop with up to maxSprites idle pet sprites (7 by default),
 * stacked list menus, a per-type item warehouse browser, team and stored-pet lists, and timed item
 * production by stored pets. The static currentMode picks which branch of onKey and paint runs.
 * Each open* method sets menuItems, menuDetails, selectedIndex and the mode together before the
 * next key or frame. The static storageLists (indexed by item type id), petStorage and its
 * parallel petSprites outlive any one instance, while images, cursors and the sway animation
 * belong to the instance. tickProduction advances production on stored pets and files finished
 * goods through addItem, and leaveHouse tears the scene down.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HouseMenu {
    /**
     * Static, so the mode outlives an instance. The open* methods and the back key set it, and
     * onKey, update and paint all branch on it.
     */
    public static byte currentMode;
    /**
     * MODE_HOME shows only the backdrop and pets. Modes 1–3 and 7–17 are list menus drawn by
     * paintMenu, 4 is the item browser, and 5 and 6 are the unit lists.
     */
    public static final byte MODE_HOME = 0;
    public static final byte MODE_HOUSE_MENU = 1;
    public static final byte MODE_WAREHOUSE_OPTIONS = 2;
    public static final byte MODE_PET_MENU = 3;
    public static final byte MODE_BROWSE_ITEMS = 4;
    public static final byte MODE_TEAM_VIEW = 5;
    public static final byte MODE_STORAGE_VIEW = 6;
    public static final byte MODE_PET_TASKS = 7;
    public static final byte MODE_PET_LIST = 8;
    public static final byte MODE_PRODUCTION = 9;
    public static final byte MODE_EQUIPMENT = 10;
    public static final byte MODE_SWORD = 11;
    public static final byte MODE_KNIFE = 12;
    public static final byte MODE_STAFF = 13;
    public static final byte MODE_HAT = 14;
    public static final byte MODE_ARMOR = 15;
    public static final byte MODE_POTION = 16;
    public static final byte MODE_POWDER = 17;
    Image houseImage;
    Image pxdImage;
    /**
     * One cursor shared by every list: menu rows, team units and stored pets. Each open* method
     * resets it to 0 so it indexes the list of the mode it opens.
     */
    int selectedIndex;
    /**
     * Item type ids shown as tabs in the warehouse browser, rebuilt by openHouseMenu.
     * storageTypeIndex picks one of them and itemIndex is the row within that type's list.
     */
    int[] storageTypeIds;
    int storageTypeIndex;
    int itemIndex;
    /**
     * Browser sub-state: 0 chooses a type tab and 1 chooses an item row. The back key also steps a
     * 2 down to 1.
     */
    int subMode;
    /**
     * The selected item's intro wrapped to the panel width. Null tells paintWarehouse to rebuild
     * it, and that rebuild resets descScroll to 0.
     */
    String[] itemDescLines;
    int descScroll;
    /**
     * Copied into game.currentSkill and then zeroed by leaveHouse.
     */
    int pendingCount;
    /**
     * The row confirmed in the browser. withdrawItem works on it and sets it back to null.
     */
    ItemConfig selectedItem;
    MonsterUnit selectedPet;
    /**
     * Set together with selectedPet by selectMenu from petStorage. startProduction writes
     * selectedPet back at this index, and -1 means no pet is chosen.
     */
    int selectedPetStorageIndex = -1;
    /**
     * House warehouse lists, one Vector per item type id, indexed directly by the id (see
     * getStorageList). They are allocated outside this class and only emptied by resetHouse.
     */
    public static Vector[] storageLists;
    /**
     * petStorage and petSprites are kept parallel. Each append to petStorage here is paired with
     * addPetSprite, and retrievePet removes the same index from both, so paintPets reads the pet
     * for sprite i at petStorage index i.
     */
    public static Vector petStorage = new Vector();
    public static Vector petSprites = new Vector();
    /**
     * Caps how many stored pets are animated and drawn. update and paintPets only have positions
     * for slots 0–6.
     */
    public static int maxSprites = 7;
    GameScreen game;
    /**
     * Counts update calls between sway steps. update resets it on a multiple of 20.
     */
    int frameCounter;
    /**
     * Offsets for sprite slots 2 and 3: swayX bounces between 0 and 50 and swayY between -30 and
     * 0, in steps of 5. Each flip flag is true while its step is negative and is passed to
     * Animation.paint as the mirror argument.
     */
    int swayX;
    int swayY;
    int swayStepX = 5;
    int swayStepY = -5;
    boolean swayFlipX = false;
    boolean swayFlipY = true;
    /**
     * Rows of the open list menu. In most menus the last row is 返回上级, which the confirm handlers
     * treat as back. menuDetails is an optional second column holding material costs, and while it
     * is set paintMenu widens the box.
     */
    String[] menuItems;
    String[] menuDetails;

    /**
     * Loads the two house images and creates one sprite per stored pet. Because petSprites is
     * static, leaveHouse empties it so this loop does not stack duplicates on the next visit.
     */
    public HouseMenu(GameScreen game) {
        if (this.houseImage == null) {
            this.houseImage = Util.loadImage(this.houseImage, "/house/house.png");
            this.pxdImage = Util.loadImage(this.pxdImage, "/house/pxd.png");
        }

        for(int i = 0; i < petStorage.size(); ++i) {
            addPetSprite((MonsterUnit)petStorage.elementAt(i));
        }

        this.game = game;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Animates the pet sprites unless the storage view covers the scene, the same condition under
     * which paint skips them. Slots 0, 1, 4, 5 and 6 only step their down-facing frame, while slot
     * 2 sways along swayX and slot 3 along swayY.
     */
    public void update() {
        if (currentMode != MODE_STORAGE_VIEW) {
            ++this.frameCounter;
            int count = petSprites.size();
            // Only the first min(size, maxSprites) sprites take part, matching paintPets.
            if (petSprites.size() < maxSprites) {
                count = petSprites.size();
            } else {
                count = maxSprites;
            }

            for(int i = 0; i < count; ++i) {
                Actor sprite = (Actor)petSprites.elementAt(i);
                switch (i) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                        Actor.chooseDownFrame(sprite);
                        Actor.clampFrame(sprite);
                        break;
                    case 2:
                    case 3:
                        // Slots 2 and 3 are forced onto frame row 4, the same value addPetSprite
                        // sets.
                        if (sprite.lastIndex != 4) {
                            sprite.lastIndex = 4;
                        }

                        // draws a random value that is not used afterwards
                        int delay = 15 + Util.randomInt(GameScreen.random, 15);
                        // Slot 2 steps when the counter reads 15. Example: swayX 45 becomes 50 and
                        // stays, the next step gives 55, which clamps to 50; the step turns to -5
                        // and swayFlipX becomes true.
                        if (this.frameCounter % 15 == 0 && i == 2) {
                            this.swayX += this.swayStepX;
                            Actor.update(sprite);
                            if (this.swayX > 50) {
                                this.swayX = 50;
                                this.swayStepX = 0 - this.swayStepX;
                                this.swayFlipX = this.swayStepX <= 0;
                            }

                            if (this.swayX < 0) {
                                this.swayX = 0;
                                this.swayStepX = 0 - this.swayStepX;
                                this.swayFlipX = this.swayStepX <= 0;
                            }
                        }

                        // At 20, whichever of slots 2 and 3 is reached first resets the counter to
                        // 0. Slot 3 then sees 0, which still passes the %20 test, so it steps and
                        // resets again. The counter therefore runs 1..20, with slot 2 moving at 15
                        // and slot 3 at 20. With fewer than three sprites it is never reset.
                        if (this.frameCounter % 20 == 0) {
                            if (i == 3) {
                                this.swayY += this.swayStepY;
                                Actor.update(sprite);
                                // swayY starts at 0 with step -5 and falls to -30. The next step
                                // gives -35, which clamps to -30 and turns the step to +5 with
                                // swayFlipY false; rising past 0 clamps to 0 and turns it back.
                                if (this.swayY < -30) {
                                    this.swayY = -30;
                                    this.swayStepY = 0 - this.swayStepY;
                                    this.swayFlipY = this.swayStepY <= 0;
                                }

                                if (this.swayY > 0) {
                                    this.swayY = 0;
                                    this.swayStepY = 0 - this.swayStepY;
                                    this.swayFlipY = this.swayStepY <= 0;
                                }
                            }

                            this.frameCounter = 0;
                        }

                        // Keeps the frame index within range after Actor.update advanced it.
                        Actor.clampFrame(sprite);
                }
            }
        }

    }

    /**
     * Exits the house. The pending count goes to the current skill before applyDirectionFrame runs
     * on it. The sprites are cleared because the constructor rebuilds them from petStorage, and
     * the house images are dropped before the collector and the monster-image release run.
     */
    private void leaveHouse() {
        this.game.setHouseMode(false);
        this.game.currentSkill.pendingCount = this.pendingCount;
        this.pendingCount = 0;
        Actor.applyDirectionFrame(this.game.currentSkill);
        petSprites.removeAllElements();
        this.releaseImages();
        System.gc();
        GameScreen.releaseMonsterImages();
    }

    /**
     * Handles one key press for the current mode. 50, 52, 53, 54 and 56 are the MIDP digit codes
     * for 2, 4, 5, 6 and 8 (48 plus the digit) and mirror the negative codes. -6, -5 and 53
     * confirm, -7 goes back, -1/50 move the cursor back and -2/56 forward, and -3/52 and -4/54
     * step sideways in the browser.
     */
    public void onKey(int keyCode) {
        switch (currentMode) {
            case MODE_HOME:
                switch (keyCode) {
                    case -7:
                        this.leaveHouse();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.openHouseMenu();
                }

                return;
            // Every list menu shares this handler: confirm acts on row selectedIndex according to
            // the mode, the vertical keys wrap the cursor, and back returns to the parent menu.
            case MODE_HOUSE_MENU:
            case MODE_WAREHOUSE_OPTIONS:
            case MODE_PET_MENU:
            case MODE_PET_TASKS:
            case MODE_PET_LIST:
            case MODE_PRODUCTION:
            case MODE_EQUIPMENT:
            case MODE_SWORD:
            case MODE_KNIFE:
            case MODE_STAFF:
            case MODE_HAT:
            case MODE_ARMOR:
            case MODE_POTION:
            case MODE_POWDER:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        switch (currentMode) {
                            case MODE_HOUSE_MENU:
                                // House menu rows: 0 opens warehouse options and 1 opens pet
                                // options.
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.openWarehouseMenu();
                                        break;
                                    case 1:
                                        this.openPetStorageMenu();
                                }

                                return;
                            case MODE_WAREHOUSE_OPTIONS:
                                // Row 0 hands off to the game's deposit menu, row 1 opens the
                                // house item browser, and row 2 goes back.
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.game.openDepositMenu();
                                        break;
                                    case 1:
                                        this.openStorageBrowser();
                                        break;
                                    case 2:
                                        this.openHouseMenu();
                                }

                                return;
                            case MODE_PET_MENU:
                                // Row 0 opens the team (send a unit home), row 1 the stored pets
                                // (take one out), row 2 the pet list that leads to tasks, and row
                                // 3 goes back.
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.openTeamView();
                                        break;
                                    case 1:
                                        this.openStorageView();
                                        break;
                                    case 2:
                                        this.openPetList();
                                        break;
                                    case 3:
                                        this.openHouseMenu();
                                }

                                return;
                            case MODE_PRODUCTION:
                                // Row 0 opens the equipment categories, row 1 sets the chosen pet
                                // training, and row 2 goes back to the pet tasks.
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.openEquipmentMenu();
                                        break;
                                    case 1:
                                        this.startTraining();
                                        break;
                                    case 2:
                                        this.openPetTasks();
                                }

                                return;
                            case MODE_PET_LIST:
                                // The row is passed by label. selectMenu treats 返回上级 as back and
                                // any other row index as a petStorage index.
                                this.selectMenu(this.menuItems[this.selectedIndex]);
                                return;
                            case MODE_PET_TASKS:
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.openProductionMenu();
                                        break;
                                    case 1:
                                        this.openPetList();
                                }

                                return;
                            case MODE_EQUIPMENT:
                                // The row number is the category. Rows 0–6 open product lists
                                // guarded by the pet's skill, and row 7 (返回上级) goes back.
                                this.openProductList(this.selectedIndex);
                                return;
                            case MODE_SWORD:
                            case MODE_KNIFE:
                            case MODE_STAFF:
                            case MODE_HAT:
                            case MODE_ARMOR:
                            case MODE_POTION:
                            case MODE_POWDER:
                                // The last row of each product list is 返回上级. Any other label is
                                // the product name that startProduction, getProductionTicks and
                                // getMaterialName compare with equals, so the labels must match
                                // those strings exactly.
                                if (this.selectedIndex == this.menuItems.length - 1) {
                                    this.openEquipmentMenu();
                                } else {
                                    this.startProduction(this.menuItems[this.selectedIndex]);
                                }

                                return;
                            default:
                                return;
                        }
                    case -2:
                    case 56:
                        // Moving past the last row wraps to row 0.
                        ++this.selectedIndex;
                        if (this.selectedIndex >= this.menuItems.length) {
                            this.selectedIndex = 0;
                        }

                        return;
                    case -1:
                    case 50:
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            // Moving before row 0 wraps to the last row; for example, with 3 rows
                            // index 0 becomes 2.
                            this.selectedIndex = (byte)(this.menuItems.length - 1);
                        }

                        return;
                    case -7:
                        switch (currentMode) {
                            // Backing out of the house menu drops its rows and returns to the bare
                            // scene, which paint draws without a menu.
                            case MODE_HOUSE_MENU:
                                this.menuItems = null;
                                currentMode = MODE_HOME;
                                return;
                            case MODE_WAREHOUSE_OPTIONS:
                            case MODE_PET_MENU:
                                this.openHouseMenu();
                                return;
                            case MODE_PET_TASKS:
                                this.openPetList();
                                return;
                            case MODE_PET_LIST:
                                // Leaving the pet list forgets the chosen pet and marks its
                                // storage index as none (-1).
                                this.selectedPet = null;
                                this.selectedPetStorageIndex = -1;
                                this.openPetStorageMenu();
                                return;
                            case MODE_PRODUCTION:
                                this.openPetTasks();
                                return;
                            case MODE_EQUIPMENT:
                                this.openProductionMenu();
                                return;
                            case MODE_SWORD:
                            case MODE_KNIFE:
                            case MODE_STAFF:
                            case MODE_HAT:
                            case MODE_ARMOR:
                            case MODE_POTION:
                            case MODE_POWDER:
                                this.openEquipmentMenu();
                            default:
                                return;
                        }
                }

                return;
            case MODE_BROWSE_ITEMS:
                switch (keyCode) {
                    // Back from the item list returns to the tabs and drops the cached
                    // description. Back from the tabs returns to the warehouse menu.
                    case -7:
                        if (this.subMode == 0) {
                            this.openWarehouseMenu();
                        } else if (this.subMode == 1) {
                            this.subMode = 0;
                            this.itemIndex = 0;
                            this.itemDescLines = null;
                        } else if (this.subMode == 2) {
                            this.subMode = 1;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (this.subMode == 0) {
                            // Confirm on a tab enters the item list at row 0, but only when that
                            // type's list holds at least one entry.
                            Vector list = getStorageList(this.storageTypeIds[this.storageTypeIndex]);
                            if (list == null || list.size() <= 0) {
                                return;
                            }

                            this.subMode = 1;
                            this.itemIndex = 0;
                        } else if (this.subMode == 1) {
                            // Confirm on an item row records the entry and shows the prompt.
                            // withdrawItem later works on selectedItem.
                            ItemConfig item = (ItemConfig)getStorageList(this.storageTypeIds[this.storageTypeIndex]).elementAt(this.itemIndex);
                            this.selectedItem = item;
                            GameScreen.showConfirm(String.valueOf((new StringBuffer("是否确定将“")).append(ItemConfig.getItemTitle(item, item.itemId, this.game)).append("”放入“我的仓库”?")));
                        }
                        break;
                    case -4:
                    case 54:
                        // In tab mode the side keys cycle the type tabs with wraparound and call
                        // ItemConfig.releaseImages on each change. In item mode they scroll the
                        // wrapped description one line, wrapping at both ends, using the lines
                        // paintWarehouse built.
                        if (this.subMode == 0) {
                            ++this.storageTypeIndex;
                            if (this.storageTypeIndex >= this.storageTypeIds.length) {
                                this.storageTypeIndex = 0;
                            }

                            ItemConfig.releaseImages();
                        } else if (this.subMode == 1) {
                            ++this.descScroll;
                            if (this.descScroll >= this.itemDescLines.length) {
                                this.descScroll = 0;
                            }
                        }
                        break;
                    case -3:
                    case 52:
                        if (this.subMode == 0) {
                            --this.storageTypeIndex;
                            if (this.storageTypeIndex < 0) {
                                this.storageTypeIndex = this.storageTypeIds.length - 1;
                            }

                            ItemConfig.releaseImages();
                        } else if (this.subMode == 1) {
                            --this.descScroll;
                            if (this.descScroll < 0) {
                                this.descScroll = this.itemDescLines.length - 1;
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        // Moving to another item drops itemDescLines so the next paint wraps the
                        // new item's intro and resets descScroll. A missing or empty list leaves
                        // itemIndex as it was.
                        if (this.subMode == 1) {
                            this.itemDescLines = null;
                            Vector list = getStorageList(this.storageTypeIds[this.storageTypeIndex]);
                            if (list == null) {
                                return;
                            }

                            int size = list.size();
                            if (size <= 0) {
                                return;
                            }

                            ++this.itemIndex;
                            if (this.itemIndex >= size) {
                                this.itemIndex = 0;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.subMode == 1) {
                            this.itemDescLines = null;
                            Vector list = getStorageList(this.storageTypeIds[this.storageTypeIndex]);
                            if (list == null) {
                                return;
                            }

                            int size = list.size();
                            if (size <= 0) {
                                return;
                            }

                            --this.itemIndex;
                            if (this.itemIndex < 0) {
                                this.itemIndex = size - 1;
                            }
                        }
                        break;
                    default:
                        break;
                }

                return;
            case MODE_TEAM_VIEW:
            case MODE_STORAGE_VIEW:
                // count is the length of the list the view shows: activeUnits for the team,
                // petStorage for storage.
                int count = 0;
                if (currentMode == MODE_TEAM_VIEW) {
                    count = this.game.activeUnits.size();
                } else {
                    count = petStorage.size();
                }

                switch (keyCode) {
                    case -7:
                        this.openPetStorageMenu();
                        this.selectedIndex = 0;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // In the team view confirm always goes to confirmSendToHouse, which itself
                        // refuses to send the last unit. In the storage view it asks only when a
                        // pet is stored.
                        if (currentMode == MODE_TEAM_VIEW) {
                            this.confirmSendToHouse();
                        } else if (count > 0) {
                            this.confirmTakeOutPet();
                        }
                        break;
                    case -2:
                    case 56:
                        // The cursor moves only when the list is non-empty, wrapping at both ends.
                        if (count > 0) {
                            ++this.selectedIndex;
                            if (this.selectedIndex >= count) {
                                this.selectedIndex = 0;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (count > 0) {
                            --this.selectedIndex;
                            if (this.selectedIndex < 0) {
                                this.selectedIndex = count - 1;
                            }
                        }
                }
        }

    }

    /**
     * Files an item in the house list for its type, either merging it into an existing entry with
     * the same itemId by adding useCount or appending it. With mergeMaterials true only types
     * whose name contains 生产原料 merge. With false, stackable items merge as well. Example: a stored
     * entry with useCount 3 and an incoming one with the same itemId and useCount 2 leave one
     * entry holding 5, and the incoming object is not kept.
     */
    public static void addItem(ItemConfig item, boolean mergeMaterials) {
        int typeId = ItemConfig.getTypeIndex(item.itemId, GameScreen.instance);
        Vector list = getStorageList(typeId);
        int size;
        int i;
        ItemConfig stored;
        // indexOf means any type name containing 生产原料 counts, not only an exact match.
        if (mergeMaterials && ItemConfig.getTypeName(typeId).indexOf("生产原料") != -1) {
            size = list.size();

            for(i = 0; i < size; ++i) {
                stored = (ItemConfig)list.elementAt(i);
                // Only the first entry with an equal itemId takes the count.
                if (stored.itemId == item.itemId) {
                    stored.useCount += item.useCount;
                    return;
                }
            }
        } else if (ItemConfig.isStackable(item.itemId, GameScreen.instance) || ItemConfig.getTypeName(typeId).indexOf("生产原料") != -1) {
            size = list.size();

            for(i = 0; i < size; ++i) {
                stored = (ItemConfig)list.elementAt(i);
                if (stored.itemId == item.itemId) {
                    stored.useCount += item.useCount;
                    return;
                }
            }
        }

        // Without a merge the incoming object itself goes into the list.
        list.addElement(item);
    }

    /**
     * Takes selectedItem out of house storage and passes a new ItemConfig with the same itemId to
     * game.addItemReward. Types named 道具 and 生产原料 are counted: one useCount is taken per call, and
     * the entry leaves the list when it reaches zero. Any other type leaves as a whole entry. The
     * new object carries the type's maximum use count, not the stored count.
     */
    public void withdrawItem() {
        int typeId = ItemConfig.getTypeIndex(this.selectedItem.itemId, this.game);
        String typeName = ItemConfig.getTypeName(typeId);
        Vector list = getStorageList(typeId);
        if (!typeName.equals("道具") && !typeName.equals("生产原料")) {
            // Stepping itemIndex back when an entry leaves keeps it inside the shorter list. For
            // example, removing the last of 3 at index 2 leaves index 1. It also steps back when
            // an earlier entry is removed.
            if (this.itemIndex > 0) {
                --this.itemIndex;
            }

            list.removeElement(this.selectedItem);
        } else if (this.selectedItem.useCount > 0) {
            --this.selectedItem.useCount;
            if (this.selectedItem.useCount == 0) {
                if (this.itemIndex > 0) {
                    --this.itemIndex;
                }

                list.removeElement(this.selectedItem);
            }
        }

        ItemConfig reward = new ItemConfig(this.game, this.selectedItem.itemId, ItemConfig.getMaxUseCount(this.selectedItem.itemId, this.game));
        this.game.addItemReward(reward);
        this.itemDescLines = null;
        // An emptied list sends the browser back to the tabs, because item mode needs a row to
        // show.
        if (list.size() == 0) {
            this.subMode = 0;
        }

        this.selectedItem = null;
        GameScreen.showMessage("已存入“我的仓库”。", (Object)null);
    }

    /**
     * Moves the team unit at selectedIndex into petStorage and gives it a sprite. For indices 0–2
     * the first follower with the same monsterId is also removed. A unit with deputies has them
     * cleared, and two messages follow: disbanded, then stored. Afterwards the remaining team
     * loses a deputy link that points at this unit.
     */
    public void stashPet() {
        MonsterUnit unit = (MonsterUnit)this.game.activeUnits.elementAt(this.selectedIndex);
        this.game.activeUnits.removeElementAt(this.selectedIndex);
        byte i;
        if (this.selectedIndex < 3) {
            int monsterId = unit.monsterId;

            for(i = 0; i < this.game.followers.size(); ++i) {
                Actor step = (Actor)this.game.followers.elementAt(i);
                if (monsterId == step.monsterId) {
                    this.game.followers.removeElementAt(i);
                    break;
                }
            }
        }

        if (unit.deputies.size() > 0) {
            // The two passes only order the two messages.
            for(i = 0; i < 2; ++i) {
                if (i == 0) {
                    unit.deputies.removeAllElements();
                    petStorage.addElement(unit);
                    addPetSprite(unit);
                    GameScreen.showMessage(String.valueOf((new StringBuffer("“")).append(MonsterUnit.getName(unit.monsterId, this.game)).append("”的队伍已解散")), (Object)null);
                } else if (i == 1) {
                    GameScreen.showMessage(String.valueOf((new StringBuffer("“")).append(MonsterUnit.getName(unit.monsterId, this.game)).append("”已放入家宅")), (Object)null);
                }
            }
        } else {
            petStorage.addElement(unit);
            addPetSprite(unit);
            GameScreen.showMessage(String.valueOf((new StringBuffer("“")).append(MonsterUnit.getName(unit.monsterId, this.game)).append("”已放入家宅")), (Object)null);
        }

        int found = 0;
        int count = this.game.activeUnits.size();
        // Only the first allAttackMaxMan members of the team are scanned.
        if (count > GameScreen.allAttackMaxMan) {
            count = GameScreen.allAttackMaxMan;
        }

        // drop any link to the stashed unit from the remaining team members
        for(i = 0; i < count; ++i) {
            MonsterUnit other = (MonsterUnit)this.game.activeUnits.elementAt(i);
            int linkCount = other.deputies.size();

            for(byte j = 0; j < linkCount; ++j) {
                int[] link = (int[])other.deputies.elementAt(j);
                int linkedId = link[0];
                int linkedUid = link[1];
                // A link is an int[] holding a monster id at [0] and a serial at [1], and both
                // must match. The scan stops after the first link removed from the first member
                // that had one.
                if (linkedId == unit.monsterId && linkedUid == unit.serial) {
                    other.deputies.removeElementAt(j);
                    found = 1;
                    break;
                }
            }

            if (found != 0) {
                break;
            }
        }

        // The team is now one shorter. If the cursor was on the last row it moves back one; for
        // example, with 4 units at index 3 there are 3 left and the index becomes 2.
        if (this.selectedIndex > this.game.activeUnits.size() - 1) {
            --this.selectedIndex;
        }
    }

    /**
     * Moves the stored pet at selectedIndex back onto the team and removes the sprite at the same
     * index to keep the lists parallel. The producing and training flags are cleared, but
     * productName and productionTicks are left as they were.
     */
    public void retrievePet() {
        MonsterUnit unit = (MonsterUnit)petStorage.elementAt(this.selectedIndex);
        petStorage.removeElementAt(this.selectedIndex);
        petSprites.removeElementAt(this.selectedIndex);
        if (unit.producing) {
            unit.producing = false;
        }

        if (unit.training) {
            unit.training = false;
        }

        this.game.activeUnits.addElement(unit);
        GameScreen.showMessage(String.valueOf((new StringBuffer("“")).append(MonsterUnit.getName(unit.monsterId, this.game)).append("”已从宠物仓库取出")), (Object)null);
        // Clamps the cursor after the removal and never lets it go below 0; for example, taking
        // out the only pet gives -1, which becomes 0.
        if (this.selectedIndex > petStorage.size() - 1) {
            --this.selectedIndex;
            if (this.selectedIndex <= 0) {
                this.selectedIndex = 0;
            }
        }

    }

    /**
     * Opens a product list only if the chosen pet's first action slot fits the category.
     * Categories 0–6 need actionSlots[0][0] > 0, and EffectPlayer.fetchKind of that slot must
     * equal 26 plus the category (26 for 0 up to 32 for 6). Category 7 goes back with no skill
     * check, since the first test excludes it and fetchKind is skipped.
     */
    public void openProductList(int category) {
        if (this.selectedPet.actionSlots[0][0] <= 0 && category <= 6) {
            GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”没有生产技能")), (Object)null);
        } else {
            int skillCost = -1;
            if (category != 7) {
                skillCost = EffectPlayer.fetchKind(this.selectedPet.actionSlots[0][0], this.game);
            }

            switch (category) {
                case 0:
                    if (skillCost != 26) {
                        GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”没有该技能")), (Object)null);
                        return;
                    }

                    this.openSwordMenu();
                    return;
                case 1:
                    if (skillCost != 27) {
                        GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”没有该技能")), (Object)null);
                        return;
                    }

                    this.openKnifeMenu();
                    return;
                case 2:
                    if (skillCost != 28) {
                        GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”没有该技能")), (Object)null);
                        return;
                    }

                    this.openStaffMenu();
                    return;
                case 3:
                    if (skillCost != 29) {
                        GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”没有该技能")), (Object)null);
                        return;
                    }

                    this.openHelmetMenu();
                    return;
                case 4:
                    if (skillCost != 30) {
                        GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”没有该技能")), (Object)null);
                        return;
                    }

                    this.openArmorMenu();
                    return;
                case 5:
                    if (skillCost != 31) {
                        GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”没有该技能")), (Object)null);
                        return;
                    }

                    this.openPotionMenu();
                    return;
                case 6:
                    if (skillCost != 32) {
                        GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”没有该技能")), (Object)null);
                        return;
                    }

                    this.openPowderMenu();
                    return;
                case 7:
                    this.openProductionMenu();
            }

        }
    }

    /**
     * Indexes storageLists directly by type id with no bounds or null check, so the id must be a
     * valid index with an allocated Vector.
     */
    private static Vector getStorageList(int typeId) {
        return storageLists[typeId];
    }

    /**
     * Each call advances every producing stored pet by one tick. When the count reaches
     * getProductionTicks for its product, the item whose name matches is added to house storage
     * without material merging, a message is shown, and the pet's production state is cleared.
     * Example: 铁剑 needs 4, so the fourth call after starting finishes it. A name not listed there
     * has 0 ticks and finishes on the first call. If no item id matches, nothing is added but the
     * state still resets.
     */
    public static void tickProduction() {
        for(byte i = 0; i < petStorage.size(); ++i) {
            MonsterUnit unit = (MonsterUnit)petStorage.elementAt(i);
            if (unit.producing) {
                ++unit.productionTicks;
                if (unit.productionTicks >= getProductionTicks(unit.productName)) {
                    int itemId = findItemIdByName(unit.productName);
                    if (itemId != -1) {
                        ItemConfig item = new ItemConfig(GameScreen.instance, itemId, ItemConfig.getMaxUseCount(itemId, GameScreen.instance));
                        addItem(item, false);
                        GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(unit.monsterId, GameScreen.instance)).append("”已生产出").append(ItemConfig.getItemTitle(item, item.itemId, GameScreen.instance))), (Object)null);
                    }

                    unit.productName = null;
                    unit.productionTicks = 0;
                    unit.producing = false;
                }

                // Reinserts the same unit at index i, so list order and size are unchanged.
                petStorage.removeElementAt(i);
                petStorage.insertElementAt(unit, i);
            }
        }

    }

    /**
     * Searches every type's details for an exact name. The break leaves only the inner loop, so a
     * match in a later type replaces one found earlier. Returns -1 when nothing matches.
     */
    public static int findItemIdByName(String itemName) {
        int typeCount = ItemConfig.itemTypes.length;
        int itemId = -1;

        for(int i = 0; i < typeCount; ++i) {
            for(int j = 0; j < ItemConfig.itemTypes[i].details.length; ++j) {
                if (ItemConfig.itemTypes[i].details[j].name.equals(itemName)) {
                    itemId = ItemConfig.itemTypes[i].details[j].id;
                    break;
                }
            }
        }

        return itemId;
    }

    /**
     * Starts production only after four checks pass: the pet is not already producing, the 生产原料
     * type has entries, an entry's title equals the material name, and that entry holds enough
     * useCount. The amount taken is the same number as the production tick count. Example: 铁剑 uses
     * 铁矿石 at cost 4, so an entry holding 6 keeps 2, while one holding exactly 4 leaves the list.
     */
    public void startProduction(String productName) {
        if (this.selectedPet.producing) {
            GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”正在生产")), (Object)null);
        } else {
            int materialType = -1;

            // The material type id is found by the type's display name.
            for(byte i = 0; i < ItemConfig.itemTypes.length; ++i) {
                if (ItemConfig.itemTypes[i].name.equals("生产原料")) {
                    materialType = ItemConfig.itemTypes[i].id;
                    break;
                }
            }

            if (storageLists[materialType].size() <= 0) {
                GameScreen.showMessage("家宅仓库中没有生产原料", (Object)null);
            } else {
                String materialName = this.getMaterialName(productName);
                ItemConfig material = null;
                byte materialIndex = -1;

                // material is reset at the end of each non-matching pass, so null after the loop
                // means no entry had the wanted title.
                for(byte i = 0; i < storageLists[materialType].size(); ++i) {
                    material = (ItemConfig)storageLists[materialType].elementAt(i);
                    if (ItemConfig.getItemTitle(material, material.itemId, this.game).equals(materialName)) {
                        materialIndex = i;
                        break;
                    }

                    material = null;
                }

                if (material == null) {
                    GameScreen.showMessage(String.valueOf((new StringBuffer("没有")).append(materialName)), (Object)null);
                } else {
                    int cost = getProductionTicks(productName);
                    if (material.useCount < cost) {
                        GameScreen.showMessage(String.valueOf(materialName).concat("数量不足"), (Object)null);
                    } else {
                        material.useCount -= cost;
                        storageLists[materialType].removeElementAt(materialIndex);
                        // The entry goes back at its old index only while its count stays
                        // positive, so a spent entry drops out.
                        if (material.useCount > 0)
                            storageLists[materialType].insertElementAt(material, materialIndex);
                        this.selectedPet.productName = productName;
                        this.selectedPet.producing = true;
                        this.selectedPet.productionTicks = 0;
                        // Writes selectedPet back at the index that selectMenu recorded.
                        petStorage.removeElementAt(this.selectedPetStorageIndex);
                        petStorage.insertElementAt(this.selectedPet, this.selectedPetStorageIndex);
                        // Message order: with training, steps is 3 and i = 0, 1, 2 show stop
                        // training, material used, start. Without it, steps is 2, so i = 0 matches
                        // steps - 2 (material used) and i = 1 shows start, while steps - 3 = -1
                        // never matches. Training is switched off so the pet only produces.
                        int steps = 2;
                        if (this.selectedPet.training) {
                            steps = 3;
                            this.selectedPet.training = false;
                        }

                        for(int i = 0; i < steps; ++i) {
                            if (i == steps - 3) {
                                GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”停止修炼")), (Object)null);
                            } else if (i == steps - 2) {
                                GameScreen.showMessage(String.valueOf((new StringBuffer(String.valueOf(materialName))).append(" 数量减少 ").append(cost)), (Object)null);
                            } else if (i == steps - 1) {
                                GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”开始生产")), (Object)null);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Gives the tick count that tickProduction waits for, which startProduction also uses as the
     * material amount. The figures match the menuDetails labels; for example, 金刀 gives 28 and its
     * label reads (金x28). The tiers run 2, 4, 8, 10, 12, 15, 20, 28, 30 and 32, and any unlisted
     * name gives 0.
     */
    public static int getProductionTicks(String productName) {
        int ticks = 0;
        if (!productName.equals("木剑") && !productName.equals("草帽") && !productName.equals("微量气血草药") && !productName.equals("微量法力草药")) {
            if (!productName.equals("初级法杖") && !productName.equals("铁剑") && !productName.equals("铁刀") && !productName.equals("藤甲") && !productName.equals("中量气血草药") && !productName.equals("中量法力草药")) {
                if (!productName.equals("铁盔") && !productName.equals("高量气血草药") && !productName.equals("高量法力草药")) {
                    if (productName.equals("生铁甲")) {
                        ticks = 10;
                    } else if (productName.equals("中级法杖")) {
                        ticks = 12;
                    } else if (!productName.equals("镶银剑") && !productName.equals("银盔") && !productName.equals("烂银甲")) {
                        if (productName.equals("复活药") || productName.equals("复活草药")) {
                            ticks = 20;
                        } else if (productName.equals("金刀")) {
                            ticks = 28;
                        } else if (!productName.equals("高级法杖") && !productName.equals("黄金剑") && !productName.equals("黄金甲")) {
                            if (productName.equals("金盔")) {
                                ticks = 32;
                            }
                        } else {
                            ticks = 30;
                        }
                    } else {
                        ticks = 15;
                    }
                } else {
                    ticks = 8;
                }
            } else {
                ticks = 4;
            }
        } else {
            ticks = 2;
        }

        return ticks;
    }

    /**
     * Gives the title of the 生产原料 entry that a product consumes. 木剑 and the staffs use 木材, the
     * iron goods 铁矿石, the silver goods 银矿石, the gold goods 金矿石, and 草帽, 藤甲 and every herb 草. Any
     * other name gives null.
     */
    public String getMaterialName(String productName) {
        String material = null;
        if (!productName.equals("木剑") && !productName.equals("初级法杖") && !productName.equals("中级法杖") && !productName.equals("高级法杖")) {
            if (!productName.equals("铁剑") && !productName.equals("铁刀") && !productName.equals("铁盔") && !productName.equals("生铁甲")) {
                if (!productName.equals("镶银剑") && !productName.equals("银盔") && !productName.equals("烂银甲")) {
                    if (!productName.equals("黄金剑") && !productName.equals("金刀") && !productName.equals("金盔") && !productName.equals("黄金甲")) {
                        if (!productName.equals("草帽") && !productName.equals("藤甲")) {
                            if (productName.equals("微量气血草药") || productName.equals("中量气血草药") || productName.equals("高量气血草药") || productName.equals("微量法力草药") || productName.equals("中量法力草药") || productName.equals("高量法力草药") || productName.equals("复活草药")) {
                                material = "草";
                            }
                        } else {
                            material = "草";
                        }
                    } else {
                        material = "金矿石";
                    }
                } else {
                    material = "银矿石";
                }
            } else {
                material = "铁矿石";
            }
        } else {
            material = "木材";
        }

        return material;
    }

    /**
     * Resets the clip to the whole canvas and draws the backdrop and then the pets, which are
     * skipped in the storage view just as update skips them. Last comes the overlay for the mode.
     * MODE_HOME adds nothing beyond the pets.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        g.drawImage(this.houseImage, 0, 0, 0);
        if (currentMode != MODE_STORAGE_VIEW) {
            this.paintPets(g);
        }

        switch (currentMode) {
            case MODE_HOUSE_MENU:
            case MODE_WAREHOUSE_OPTIONS:
            case MODE_PET_MENU:
            case MODE_PET_TASKS:
            case MODE_PET_LIST:
            case MODE_PRODUCTION:
            case MODE_EQUIPMENT:
            case MODE_SWORD:
            case MODE_KNIFE:
            case MODE_STAFF:
            case MODE_HAT:
            case MODE_ARMOR:
            case MODE_POTION:
            case MODE_POWDER:
                this.paintMenu(g);
                break;
            case MODE_BROWSE_ITEMS:
                this.paintWarehouse(g);
                break;
            case MODE_TEAM_VIEW:
            case MODE_STORAGE_VIEW:
                this.paintStorageList(g);
        }

    }

    /**
     * Creates an Actor showing the pet's monsterId on frame row 4 and appends it. The position
     * given here is replaced by paintPets on every frame.
     */
    public static void addPetSprite(MonsterUnit unit) {
        Actor sprite = new Actor(GameScreen.instance, 100, 150, 0, 8, 0, 0, 3);
        sprite.monsterId = unit.monsterId;
        sprite.lastIndex = 4;
        petSprites.addElement(sprite);
    }

    /**
     * Draws the first min(size, maxSprites) sprites at fixed slot positions and mirrors slots 1, 4
     * and 5. Slot 2's x adds swayX. Slot 3's x adds swayY, so it also moves sideways, by -30..0.
     * Above each sprite a status badge from pxdImage is drawn: tile 0 when producing, 1 when
     * training, 2 otherwise.
     */
    public void paintPets(Graphics g) {
        if (petSprites.size() > 0) {
            int count = petSprites.size();
            if (petSprites.size() < maxSprites) {
                count = petSprites.size();
            } else {
                count = maxSprites;
            }

            Animation animation = null;
            int[] bounds = null;
            int badge = 0;

            for(int i = 0; i < count; ++i) {
                Actor sprite = (Actor)petSprites.elementAt(i);
                // The pet for sprite i is read at the same index, which relies on the two lists
                // staying parallel.
                MonsterUnit unit = (MonsterUnit)petStorage.elementAt(i);
                if (unit.producing) {
                    badge = 0;
                } else if (unit.training) {
                    badge = 1;
                } else {
                    badge = 2;
                }

                switch (i) {
                    case 0:
                        animation = MonsterUnit.createSprite(sprite.monsterId, this.game);
                        sprite.screenX = 40;
                        sprite.screenY = 150;
                        Animation.paint(animation, g, sprite.screenX, sprite.screenY, sprite.lastIndex, sprite.matchCount, false);
                        break;
                    case 1:
                        animation = MonsterUnit.createSprite(sprite.monsterId, this.game);
                        sprite.screenX = GameScreen.canvas.getWidth() - 40;
                        sprite.screenY = 130;
                        Animation.paint(animation, g, sprite.screenX, sprite.screenY, sprite.lastIndex, sprite.matchCount, true);
                        break;
                    case 2:
                        animation = MonsterUnit.createSprite(sprite.monsterId, this.game);
                        sprite.screenX = GameScreen.canvas.getWidth() / 2 - 30 + this.swayX;
                        sprite.screenY = 180;
                        Animation.paint(animation, g, sprite.screenX, sprite.screenY, sprite.lastIndex, sprite.matchCount, this.swayFlipX);
                        break;
                    case 3:
                        animation = MonsterUnit.createSprite(sprite.monsterId, this.game);
                        sprite.screenX = GameScreen.canvas.getWidth() / 2 + 10 + this.swayY;
                        sprite.screenY = 220;
                        Animation.paint(animation, g, sprite.screenX, sprite.screenY, sprite.lastIndex, sprite.matchCount, this.swayFlipY);
                        break;
                    case 4:
                        animation = MonsterUnit.createSprite(sprite.monsterId, this.game);
                        sprite.screenX = GameScreen.canvas.getWidth() - 50;
                        sprite.screenY = 260;
                        Animation.paint(animation, g, sprite.screenX, sprite.screenY, sprite.lastIndex, sprite.matchCount, true);
                        break;
                    case 5:
                        animation = MonsterUnit.createSprite(sprite.monsterId, this.game);
                        sprite.screenX = 90;
                        sprite.screenY = 135;
                        Animation.paint(animation, g, sprite.screenX, sprite.screenY, sprite.lastIndex, sprite.matchCount, true);
                        break;
                    case 6:
                        animation = MonsterUnit.createSprite(sprite.monsterId, this.game);
                        sprite.screenX = 30;
                        sprite.screenY = 210;
                        Animation.paint(animation, g, sprite.screenX, sprite.screenY, sprite.lastIndex, sprite.matchCount, false);
                }

                bounds = Animation.getBounds(animation, sprite.lastIndex, sprite.matchCount);
                // The badge sits 20 px above the animation's bounds[1] offset and bobs 1 px as
                // animTick2/3 alternates between even and odd.
                Util.drawTiled(GameScreen.canvas, g, this.pxdImage, sprite.screenX - 8, sprite.screenY - bounds[1] - 20 - GameScreen.animTick2 / 3 % 2, 16, 16, badge);
                animation = null;
            }

        }
    }

    /**
     * Sizes a centred box: six full-width glyphs plus 50 wide, or nine when menuDetails is set,
     * and one font line per row plus 20 high, capped at 5 rows. Example: font height 16 with the 8
     * equipment rows gives 5*16+20 = 100. drawMenuBox draws the rows and the cursor.
     */
    public void paintMenu(Graphics g) {
        int boxWidth = GameCanvas.font.stringWidth("一二三四五六") + 50;
        if (this.menuDetails != null) {
            boxWidth = GameCanvas.font.stringWidth("一二三四五六七八九") + 50;
        }

        int boxHeight = GameCanvas.font.getHeight() * this.menuItems.length + 20;
        if (this.menuItems.length > 5) {
            boxHeight = GameCanvas.font.getHeight() * 5 + 20;
        }

        int boxX = (GameScreen.canvas.getWidth() - boxWidth) / 2;
        int boxY = (GameScreen.canvas.getHeight() - boxHeight) / 2;
        this.game.drawMenuBox(g, this.menuItems, boxX, boxY, boxWidth, boxHeight, this.selectedIndex, this.menuDetails);
    }

    /**
     * Lays out the browser from top to bottom: a 20 px header with gold on the left and the title
     * on the right, a 34 px tab strip at y 20, the item list from y 56, and a footer 45 px high,
     * or 60 on canvases at least 320 tall. Example: height 320 gives a list height of
     * 320-34-4-60-20 = 202.
     */
    public void paintWarehouse(Graphics g) {
        GameScreen.drawPanel(g, GameScreen.canvas.getWidth() - 60, 0, 60, 20, 0, 0, 100, -1, -1, 255, 5, 2, false, false, 0);
        GameScreen.drawPanel(g, 0, 0, 60, 20, 0, 0, 100, -1, -1, 255, 5, 2, false, false, 0);
        g.drawImage(GameScreen.moneyImage, 3, 6, 0);
        GameScreen.drawNumber(g, (long)GameScreen.gold, 10, 6);
        Util.drawOutlinedString(g, "家宅仓库", GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth("家宅仓库") - 4, (20 - GameCanvas.font.getHeight()) / 2, 16373886, 4732162, 0);
        int left = 0;
        int tabTop = 20;
        int width = GameScreen.canvas.getWidth();
        int tabHeight = 34;
        GameScreen.drawPanel(g, left, tabTop, width, tabHeight, 0, 0, 0, 200, 200, 200, 5, 2, true, false, 0);
        this.paintTypeTabs(g, left + 14, width, tabTop + 8, tabHeight);
        int listTop = tabTop + (tabHeight + 2);
        int footerHeight = 45;
        if (GameScreen.canvas.getHeight() >= 320) {
            footerHeight = 60;
        }

        GameScreen.drawPanel(g, left, GameScreen.canvas.getHeight() - footerHeight, width, footerHeight, 0, 0, 0, 150, 150, 150, 5, 2, true, false, 0);
        if (this.subMode == 0) {
            String typeName = ItemConfig.getTypeName(this.storageTypeIds[this.storageTypeIndex]);
            // >> binds more loosely than -, so this is (width - textWidth)/2, and the y term
            // likewise centres the text in the footer.
            Util.drawOutlinedString(g, typeName, GameScreen.canvas.getWidth() - GameCanvas.font.stringWidth(typeName) >> 1, GameScreen.canvas.getHeight() - GameCanvas.font.getHeight() - (footerHeight - GameCanvas.font.getHeight() >> 1), 15334304, 3358465, 0);
        } else {
            // The intro is wrapped once per item and cached. Moving to another item clears the
            // cache.
            if (this.itemDescLines == null) {
                ItemConfig item = (ItemConfig)getStorageList(this.storageTypeIds[this.storageTypeIndex]).elementAt(this.itemIndex);
                this.itemDescLines = Util.wrapText(ItemConfig.getItemIntro(item, item.itemId, this.game), width - 10, GameScreen.canvas);
                this.descScroll = 0;
            }

            int lineHeight = GameCanvas.font.getHeight();
            // Counts the lines that fit in the footer less 3 px. Example: footer 60 and font 16
            // give 57/16 = 3 lines with 9 px spare, so the text moves down 4.
            int lineCount = (footerHeight - 3) / lineHeight;
            int spare = footerHeight - 3 - lineCount * lineHeight;
            int textX = 5;
            int textY = GameScreen.canvas.getHeight() - footerHeight;
            // Side arrows appear only when earlier or later lines exist.
            if (this.descScroll > 0) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, left + GameScreen.animTick2 / 4 % 2 * 2, GameScreen.canvas.getHeight() - footerHeight + 10 + (tabHeight - GameScreen.pageArrow.getHeight() >> 1), 8, 14, 0);
            }

            if (this.descScroll < this.itemDescLines.length - 1) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, left + width - 8 - GameScreen.animTick2 / 4 % 2 * 2, GameScreen.canvas.getHeight() - footerHeight + 10 + (tabHeight - GameScreen.pageArrow.getHeight() >> 1), 8, 14, 1);
            }

            for(int i = 0; i < lineCount; ++i) {
                if (this.descScroll + i < this.itemDescLines.length) {
                    Util.drawColoredText(GameScreen.canvas, g, this.itemDescLines[this.descScroll + i], textX + 10, textY + 10 + i * lineHeight + spare / 2, 0);
                }
            }
        }

        int listHeight = GameScreen.canvas.getHeight() - tabHeight - 4 - footerHeight - 20;
        GameScreen.drawPanel(g, left, listTop, width, listHeight, 0, 0, 0, 150, 150, 150, 2, 2, true, false, 0);
        // The rows are drawn as active only in item mode, so the cursor appears only there.
        this.paintItemRows(g, getStorageList(this.storageTypeIds[this.storageTypeIndex]), 5, listTop + 10, GameScreen.canvas.getWidth() - 10, listHeight - 10, this.itemIndex, this.subMode == 1, 16, 16);
    }

    /**
     * Draws a window of 16 px type icons: visible = width/16, with the leftover width%16 split as
     * margin. The window starts at 0 while the selected tab is below visible, and otherwise ends
     * on the selected tab. Example: width 240 gives 15 visible, and with 20 types and tab 17
     * selected it shows tabs 3..17. In tab mode the selected icon lifts by 1 or 3 px as animTick2
     * alternates.
     */
    void paintTypeTabs(Graphics g, int x, int width, int y, int height) {
        int visible = width / 16;
        int margin = width % 16;
        int count = this.storageTypeIds.length;
        int first;
        int last;
        if (this.storageTypeIndex < visible) {
            first = 0;
            last = first + visible < count ? first + visible : count;
        } else {
            first = this.storageTypeIndex - (visible - 1);
            last = first + visible < count ? first + visible : count;
        }

        int column = 0;

        for(int i = first; i < last; ++i) {
            int rank = ItemConfig.getTypeIconIndex(this.storageTypeIds[i], this.game);
            Image icons;
            if (this.storageTypeIndex == i) {
                icons = this.game.highlightIcons;
            } else {
                icons = this.game.normalIcons;
            }

            Util.drawTiled(GameScreen.canvas, g, icons, x + column * 16 + margin / 2 + 4, y + 3 - (this.subMode == 0 ? (this.storageTypeIndex == i ? GameScreen.animTick2 / 4 % 2 * 2 + 1 : 0) : 0), 16, 16, rank);
            ++column;
        }

        // Side arrows mark hidden tabs and appear only in tab mode.
        if (this.subMode == 0) {
            if (first > 0) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, 0 + GameScreen.animTick2 / 6 % 2 * 2, y + 3, 8, 14, 0);
            }

            if (last < count) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.pageArrow, GameScreen.canvas.getWidth() - 8 - GameScreen.animTick2 / 6 % 2 * 2, y + 3, 8, 14, 1);
            }
        }

    }

    /**
     * Draws item rows whose height is the larger of the font and icon heights, with the same
     * window rule as the tabs. Example: height 192, font 14 and icon 16 give 12 rows. The cursor
     * and the frame go only on the selected row when active. The count is drawn when useCount is
     * above 0, and 坏 otherwise. An empty list shows 无物品.
     */
    private void paintItemRows(Graphics g, Vector items, int x, int y, int width, int height, int selected, boolean active, int iconWidth, int iconHeight) {
        if (items.size() > 0) {
            int fontHeight = GameCanvas.font.getHeight();
            int visibleRows = height / (fontHeight > iconHeight ? fontHeight : iconHeight);
            int size = items.size();
            int first;
            int last;
            if (selected < visibleRows) {
                first = 0;
                last = first + visibleRows < size ? first + visibleRows : size;
            } else {
                first = selected - (visibleRows - 1);
                last = first + visibleRows < size ? first + visibleRows : size;
            }

            int rowY = y + 3;

            for(int i = first; i < last; ++i) {
                ItemConfig item = (ItemConfig)items.elementAt(i);
                Util.drawTiled(GameScreen.canvas, g, ItemConfig.loadItemImage(item.itemId, this.game), x + 16, rowY, iconWidth, iconHeight, ItemConfig.getIconIndex(item.itemId, this.game));
                if (selected == i && active) {
                    g.drawImage(GameScreen.cursorImage2, x + (active ? GameScreen.animTick2 / 6 % 2 * 3 : 0) - 4, rowY + (iconHeight - GameScreen.cursorImage2.getHeight()) / 2, 0);
                    g.drawImage(this.game.itemFrameImage, x + 16, rowY, 0);
                }

                String label = ItemConfig.getItemTitle(item, item.itemId, this.game);
                int[] color = ItemConfig.getNameColor(item.itemId, this.game);
                g.setColor(color[0], color[1], color[2]);
                Util.drawOutlinedStringFont(g, label, x + 18 + iconWidth, rowY + (iconHeight - fontHeight) / 2, color[0], color[1], color[2], 14, 18, 0, GameCanvas.font, 0);
                if (item.useCount > 0) {
                    GameScreen.drawNumber(g, (long)item.useCount, x + width - 33, rowY + (iconHeight - fontHeight) / 2 + (fontHeight - 9 >> 1));
                } else {
                    g.drawString("坏", x + width - 33, rowY, 0);
                }

                rowY += fontHeight > iconHeight ? fontHeight : iconHeight;
            }

            // Arrows above and below appear when rows are hidden in that direction.
            if (first > 0) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow, GameScreen.canvas.getWidth() - 14 >> 1, y - 6 - GameScreen.animTick2 / 6 % 2 * 2, 14, 8, 0);
            }

            if (last < size) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow, GameScreen.canvas.getWidth() - 14 >> 1, y + height - GameScreen.animTick2 / 6 % 2 * 2, 14, 8, 1);
            }
        } else {
            String emptyText = "无物品";
            Util.drawColoredText(GameScreen.canvas, g, emptyText, x + (width - GameCanvas.font.stringWidth(emptyText) >> 1), y + 20, 0);
        }

    }

    /**
     * Lists team units or stored pets as name plus LV, then game.drawUnitInfo shows the selected
     * unit together with its first action slot's skill title, or 无技能 when the slot is negative.
     * The caller's colour is saved and restored, and drawOverlay runs last.
     */
    private void paintStorageList(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(255, 255, 255);
        int fontHeight = GameCanvas.font.getHeight();
        int top = 0;
        int count;
        if (currentMode == MODE_STORAGE_VIEW) {
            count = petStorage.size();
        } else {
            count = this.game.activeUnits.size();
        }

        int boxHeight = GameScreen.canvas.getHeight() - top - this.game.bottomBarHeight - 5 - fontHeight - 4;
        int boxWidth = GameScreen.canvas.getWidth() - 20;
        int boxX = (GameScreen.canvas.getWidth() - boxWidth) / 2;
        int boxY = top + 2;
        if (count > 0) {
            // In the storage view a title panel sits at the top, so the list moves down by
            // fontHeight+22 and shrinks by fontHeight+20.
            if (currentMode == MODE_STORAGE_VIEW) {
                int titleY = 0;
                String title = "宠物仓库";
                GameScreen.drawPanel(g, boxX, titleY, GameCanvas.font.stringWidth(title) + 40, fontHeight + 20, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
                Util.drawOutlinedStringFont(g, title, boxX + 20, titleY + 10, 226, 204, 251, 47, 3, 97, GameCanvas.font, 0);
                boxY = titleY + (fontHeight + 22);
                boxHeight -= fontHeight + 20;
            }

            GameScreen.drawPanel(g, boxX, boxY, boxWidth, boxHeight, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
            // One row per font line, with the window ending on the cursor once it passes the
            // visible count.
            int visibleRows = boxHeight / fontHeight;
            int first;
            int last;
            if (this.selectedIndex < visibleRows) {
                first = 0;
                last = first + visibleRows < count ? first + visibleRows : count;
            } else {
                first = this.selectedIndex - (visibleRows - 1);
                last = first + visibleRows < count ? first + visibleRows : count;
            }

            int rowY = boxY + 10;
            MonsterUnit unit = null;

            for(int i = first; i < last; ++i) {
                if (currentMode == MODE_STORAGE_VIEW) {
                    unit = (MonsterUnit)petStorage.elementAt(i);
                } else {
                    unit = (MonsterUnit)this.game.activeUnits.elementAt(i);
                }

                if (this.selectedIndex == i) {
                    g.drawImage(GameScreen.cursorImage2, boxX + 10 + GameScreen.animTick2 / 6 % 2 * 3, rowY + (fontHeight - GameScreen.cursorImage2.getHeight()) / 2, 0);
                }

                Util.drawOutlinedString(g, String.valueOf((new StringBuffer(String.valueOf(String.valueOf(this.game.getUnitName(unit, true))))).append(" LV:").append(unit.level)), boxX + 10 + 18, rowY, 16777215, 1315860, 0);
                rowY += fontHeight;
            }

            if (first > 0) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow, GameScreen.canvas.getWidth() - 14 >> 1, boxY - 6 - GameScreen.animTick2 / 6 % 2 * 2, 14, 8, 0);
            }

            if (last < count) {
                Util.drawTiled(GameScreen.canvas, g, GameScreen.scrollArrow, GameScreen.canvas.getWidth() - 14 >> 1, boxY + boxHeight - GameScreen.animTick2 / 6 % 2 * 2, 14, 8, 1);
            }

            // The info panel reads selectedIndex directly, so the cursor must be within count
            // here.
            if (currentMode == MODE_STORAGE_VIEW) {
                unit = (MonsterUnit)petStorage.elementAt(this.selectedIndex);
            } else {
                unit = (MonsterUnit)this.game.activeUnits.elementAt(this.selectedIndex);
            }

            if (unit.actionSlots[0][0] >= 0) {
                String skillTitle = EffectPlayer.fetchTitle(unit.actionSlots[0][0], this.game);
                this.game.drawUnitInfo(g, unit, -1, (new StringBuffer("技能：")).append(skillTitle).toString());
            } else {
                this.game.drawUnitInfo(g, unit, -1, "无技能");
            }
        } else {
            // An empty list gets a centred panel with 无宠物 or 无战士, and in the storage view the
            // title sits just above it.
            String emptyText;
            if (currentMode == MODE_STORAGE_VIEW) {
                String title = "宠物仓库";
                GameScreen.drawPanel(g, GameScreen.canvas.getWidth() - boxWidth >> 1, (GameScreen.canvas.getHeight() - boxHeight >> 1) - fontHeight - 22, GameCanvas.font.stringWidth(title) + 40, fontHeight + 20, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
                Util.drawOutlinedStringFont(g, title, (GameScreen.canvas.getWidth() - boxWidth >> 1) + 20, (GameScreen.canvas.getHeight() - boxHeight >> 1) - fontHeight - 22 + 10, 226, 204, 251, 47, 3, 97, GameCanvas.font, 0);
                emptyText = "无宠物";
            } else {
                emptyText = "无战士";
            }

            GameScreen.drawPanel(g, GameScreen.canvas.getWidth() - boxWidth >> 1, GameScreen.canvas.getHeight() - boxHeight >> 1, boxWidth, boxHeight, 100, 0, 100, 255, 100, 100, 2, 2, true, false, 0);
            Util.drawColoredText(GameScreen.canvas, g, emptyText, boxX + (boxWidth - GameCanvas.font.stringWidth(emptyText) >> 1), (GameScreen.canvas.getHeight() - boxHeight >> 1) + 20, 0);
        }

        g.setColor(oldColor);
        GameScreen.drawOverlay(g, true, true);
    }

    /**
     * 返回上级 goes back. Any other label's row index is used as a petStorage index, which holds
     * because openPetList builds the rows in petStorage order. The pet and its index are recorded
     * for startProduction.
     */
    public void selectMenu(String label) {
        if (label.equals("返回上级")) {
            this.openPetStorageMenu();
        } else {
            this.selectedPet = (MonsterUnit)petStorage.elementAt(this.selectedIndex);
            this.selectedPetStorageIndex = this.selectedIndex;
            this.openPetTasks();
        }
    }

    /**
     * Rebuilds storageTypeIds on each visit from ItemConfig.itemTypes, leaving out the types named
     * 技能书 and 任务道具, so the browser never offers them. If no other type exists the previous array
     * is kept.
     */
    public void openHouseMenu() {
        this.menuItems = new String[]{"仓库选项", "宠物选项"};
        this.selectedIndex = 0;
        Vector typeIds = new Vector();

        for(byte i = 0; i < ItemConfig.itemTypes.length; ++i) {
            if (!ItemConfig.itemTypes[i].name.equals("技能书") && !ItemConfig.itemTypes[i].name.equals("任务道具")) {
                typeIds.addElement(new Integer(ItemConfig.itemTypes[i].id));
            }
        }

        if (typeIds.size() > 0) {
            int size = typeIds.size();
            this.storageTypeIds = new int[size];

            for(int i = 0; i < size; ++i) {
                this.storageTypeIds[i] = (Integer)typeIds.elementAt(i);
            }
        }

        currentMode = MODE_HOUSE_MENU;
    }

    public void openWarehouseMenu() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"放入资源", "取出资源", "返回上级"};
        this.menuDetails = null;
        currentMode = MODE_WAREHOUSE_OPTIONS;
    }

    public void openPetStorageMenu() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"放入宠物", "取出宠物", "宠物情报", "返回上级"};
        this.menuDetails = null;
        currentMode = MODE_PET_MENU;
    }

    /**
     * With no stored pets it shows a message and leaves the mode unchanged. Otherwise the rows
     * follow petStorage order and end with 返回上级, which selectMenu relies on.
     */
    public void openPetList() {
        this.selectedIndex = 0;
        int size = petStorage.size();
        if (size <= 0) {
            GameScreen.showMessage("仓库无宠物", (Object)null);
        } else {
            this.menuItems = new String[size + 1];

            for(byte i = 0; i < size; ++i) {
                this.menuItems[i] = this.game.getUnitName((MonsterUnit)petStorage.elementAt(i), true);
            }

            this.menuItems[size] = "返回上级";
            this.menuDetails = null;
            currentMode = MODE_PET_LIST;
        }
    }

    public void openPetTasks() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"宠物任务", "返回上级"};
        this.menuDetails = null;
        currentMode = MODE_PET_TASKS;
    }

    public void openProductionMenu() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"生产", "修炼", "返回上级"};
        this.menuDetails = null;
        currentMode = MODE_PRODUCTION;
    }

    public void openEquipmentMenu() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"剑类", "刀类", "法杖类", "盔类", "甲类", "气血草药", "法力草药", "返回上级"};
        this.menuDetails = null;
        currentMode = MODE_EQUIPMENT;
    }

    /**
     * Refuses only when the pet is training and not producing. Otherwise it sets training, and a
     * producing pet first loses its product name and ticks, with a stop message before the start
     * message. Material already taken by startProduction is not given back.
     */
    public void startTraining() {
        if (!this.selectedPet.producing && this.selectedPet.training) {
            GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”正在修炼")), (Object)null);
        } else {
            this.selectedPet.training = true;
            if (this.selectedPet.producing) {
                for(int i = 0; i < 2; ++i) {
                    if (i == 0) {
                        this.selectedPet.producing = false;
                        this.selectedPet.productName = null;
                        this.selectedPet.productionTicks = 0;
                        GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”停止生产")), (Object)null);
                    } else {
                        GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”开始修炼")), (Object)null);
                    }
                }
            } else {
                GameScreen.showMessage(String.valueOf((new StringBuffer("宠物“")).append(MonsterUnit.getName(this.selectedPet.monsterId, this.game)).append("”开始修炼")), (Object)null);
            }
        }
    }

    /**
     * Opens on the first tab in tab mode. itemIndex is reset when confirm enters the item list.
     */
    public void openStorageBrowser() {
        this.selectedIndex = 0;
        this.storageTypeIndex = 0;
        this.subMode = 0;
        currentMode = MODE_BROWSE_ITEMS;
    }

    public void openTeamView() {
        this.selectedIndex = 0;
        currentMode = MODE_TEAM_VIEW;
    }

    public void openStorageView() {
        this.selectedIndex = 0;
        currentMode = MODE_STORAGE_VIEW;
    }

    /**
     * A team of one is refused, so at least one unit always stays. Otherwise it only shows the
     * prompt for the unit at selectedIndex.
     */
    public void confirmSendToHouse() {
        if (this.game.activeUnits.size() <= 1) {
            GameScreen.showMessage("至少留下一名战士", (Object)null);
        } else {
            MonsterUnit unit = (MonsterUnit)this.game.activeUnits.elementAt(this.selectedIndex);
            GameScreen.showConfirm(String.valueOf((new StringBuffer("是否确定将“")).append(MonsterUnit.getName(unit.monsterId, this.game)).append("”放入家宅")));
        }
    }

    /**
     * onKey calls this only when petStorage is non-empty, so selectedIndex names a stored pet.
     */
    public void confirmTakeOutPet() {
        MonsterUnit unit = (MonsterUnit)petStorage.elementAt(this.selectedIndex);
        GameScreen.showConfirm(String.valueOf((new StringBuffer("是否确定将“")).append(MonsterUnit.getName(unit.monsterId, this.game)).append("”从宠物仓库中取出?")));
    }

    /**
     * Each product list pairs a name with its material cost label, and the amounts equal
     * getProductionTicks for the same name. The blank last detail pairs with 返回上级.
     */
    public void openSwordMenu() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"木剑", "铁剑", "镶银剑", "黄金剑", "返回上级"};
        this.menuDetails = new String[]{"(木x2)", "(铁x4)", "(银x15)", "(金x30)", " "};
        currentMode = MODE_SWORD;
    }

    public void openKnifeMenu() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"铁刀", "金刀", "返回上级"};
        this.menuDetails = new String[]{"(铁x4)", "(金x28)", " "};
        currentMode = MODE_KNIFE;
    }

    public void openStaffMenu() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"初级法杖", "中级法杖", "高级法杖", "返回上级"};
        this.menuDetails = new String[]{"(木x4)", "(木x12)", "(木x30)", " "};
        currentMode = MODE_STAFF;
    }

    public void openHelmetMenu() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"草帽", "铁盔", "银盔", "金盔", "返回上级"};
        this.menuDetails = new String[]{"(草x2)", "(铁x8)", "(银x15)", "(金x32)", " "};
        currentMode = MODE_HAT;
    }

    public void openArmorMenu() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"藤甲", "生铁甲", "烂银甲", "黄金甲", "返回上级"};
        this.menuDetails = new String[]{"(草x4)", "(铁x10)", "(银x15)", "(金x30)", " "};
        currentMode = MODE_ARMOR;
    }

    public void openPotionMenu() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"微量气血草药", "中量气血草药", "高量气血草药", "复活草药", "返回上级"};
        this.menuDetails = new String[]{"(草x2)", "(草x4)", "(草x8)", "(草x20)", " "};
        currentMode = MODE_POTION;
    }

    public void openPowderMenu() {
        this.selectedIndex = 0;
        this.menuItems = new String[]{"微量法力草药", "中量法力草药", "高量法力草药", "返回上级"};
        this.menuDetails = new String[]{"(草x2)", "(草x4)", "(草x8)", " "};
        currentMode = MODE_POWDER;
    }

    /**
     * Drops both image references. A new HouseMenu loads them again.
     */
    public void releaseImages() {
        this.houseImage = null;
        this.pxdImage = null;
    }

    /**
     * Empties every warehouse list, the stored pets and their sprites, and restores maxSprites.
     * The Vectors in storageLists stay allocated.
     */
    public static void resetHouse() {
        for(int i = 0; i < storageLists.length; ++i) {
            storageLists[i].removeAllElements();
        }

        petStorage.removeAllElements();
        petSprites.removeAllElements();
        maxSprites = 7;
    }
}
