/*
 * Turns the per-map text scripts into game state on the shared GameScreen. A loader reads a script
 * and parseMapScript sets map-wide flags and spawn settings, then picks the phase blocks that
 * apply from the task and item lists and hands each one to parseObjects. parseObjects sends role,
 * area, box and sprite blocks to builders that append units to the game's lists, and sends event
 * blocks to parseEventGroup. parseEventGroup turns @eid lines into Token objects through
 * parseEvent and stores them as record Vectors on the target unit. findObject searches only units
 * already built, so within a block the roles and areas are created before their events are
 * attached. Values are found by the positions of marker text, '=', '|' and "\r\n", so a field
 * whose marker is present but whose terminator is missing makes substring or Integer.parseInt
 * throw.
 */
import java.util.Vector;

// Parses the per-map script files (/maps/<id>rs, /maps/<id>ss, /maps/<id>es).
// A script names the map, configures enemy appearance and holds phase blocks
// with roles, areas, boxes, sprites and their event lists.
public class MapScriptLoader {

    GameScreen game; // Reference to the main game screen
    
    /**
     * Only stores the screen that every parser writes to; nothing is read or parsed until one of
     * the load or parse methods is called.
     */
    public MapScriptLoader(GameScreen game) {
        this.game = game;
    }
    
    // Load and parse a map's /maps/<id>rs script
    void loadRsScript(int mapId) {
        // readText yields the whole script as one string, and the parsers later split it on "\r\n"
        // line ends. A null or empty result means the map has no rs script, and then nothing in
        // the game changes apart from the collection request.
        String scriptText = GameScreen.canvas.readText("/maps/" + mapId + "rs");
        // The three loaders differ only in the file suffix and in the mode they pass. Mode 1, used
        // only here, is what lets parseMapScript reset the attack flags when the script has no
        // @noAttack. Both branches request garbage collection after the large script string has
        // been dropped.
        if (scriptText != null && !scriptText.equals("")) {
            parseMapScript(scriptText, 1);
            scriptText = null;
            System.gc();
        } else {
            System.gc();
        }
    }
    
    // Parse a map script: map name, attack flags, enemy appearance and the phase blocks
    // that apply to the current task state
    void parseMapScript(String scriptText, int mode) {
        // Works through the whole script text in a fixed order: map-wide settings first, then the
        // all-phase block, then the UnGet blocks, the task blocks and the item blocks. Each
        // block's objects land in the game lists in that order, so blocks parsed later can refer
        // by id to roles and areas created earlier.
        int end1 = 0;
        String tempStr = "";
        int startIdx1 = 0;
        
        // Parse map name
        startIdx1 = scriptText.indexOf("@name", 0);
        if (startIdx1 != -1) {
            end1 = scriptText.indexOf("=", startIdx1);
            startIdx1 = scriptText.indexOf("\r\n", end1);
            game.mapName = scriptText.substring(end1 + 1, startIdx1);
        }
        
        // @noAttack anywhere in the script forces noEncounters true and attackEnabled false,
        // whatever the mode. Without it, only mode 1 resets the flags: attacks are enabled and
        // noEncounters becomes the inverse of encountersOn. The ss and es scripts use mode 0, so
        // they change these two flags only through @noAttack.
        if (scriptText.indexOf("@noAttack", 0) != -1) {
            game.noEncounters = true;
            game.attackEnabled = !game.noEncounters;
        } else if (mode == 1) {
            game.attackEnabled = true;
            game.noEncounters = !game.encountersOn;
        }

        // The flag can only be switched on here; parsing never sets shadowScreen back to false.
        if (scriptText.indexOf("@shadowScreen", 0) != -1) {
            game.shadowScreen = true;
        }
        
        // Enemy spawn configuration
        startIdx1 = scriptText.indexOf("@appearEnemy", 0);
        if (startIdx1 != -1) {
            startIdx1 = scriptText.indexOf("|", startIdx1);
            end1 = scriptText.indexOf("\r\n", startIdx1);
            tempStr = scriptText.substring(startIdx1 + 1, end1).trim();
            parseSpawnSettings(tempStr);
        }
        
        // end1 finds the '=' that is part of the "@attackPath=" marker itself, so the stored
        // customBgPath is everything after it up to the line end.
        startIdx1 = scriptText.indexOf("@attackPath=", 0);
        if (startIdx1 != -1) {
            end1 = scriptText.indexOf("=", startIdx1);
            startIdx1 = scriptText.indexOf("\r\n", end1);
            game.customBgPath = scriptText.substring(end1 + 1, startIdx1);
        }
        
        // Objects present in every state
        startIdx1 = scriptText.indexOf("@phaseAllStart", 0);
        if (startIdx1 != -1) {
            startIdx1 = scriptText.indexOf("\r\n", startIdx1);
            end1 = scriptText.indexOf("@phaseEnd", startIdx1);
            tempStr = scriptText.substring(startIdx1 + 1, end1).trim();
            parseObjects(tempStr);
        }
        
        // Objects for phases whose id is not in either phase list yet
        int[] heldItemIds = ItemEntry.allIds();
        for (int i = 0; i < heldItemIds.length; i++) {
            if (heldItemIds[i] == 223) {
                int counter = 0;
                counter++;
            }
            if (hasPhaseId(heldItemIds[i])) {
                continue;
            }
            startIdx1 = scriptText.indexOf(
                "@phase" + heldItemIds[i] + "UnGetStart", 0);
            if (startIdx1 != -1) {
                startIdx1 = scriptText.indexOf("\r\n", startIdx1);
                end1 = scriptText.indexOf("@phaseEnd", startIdx1);
                tempStr = scriptText.substring(startIdx1 + 1, end1).trim();
                parseObjects(tempStr);
            }
        }
        
        tempStr = null;
        heldItemIds = null;
        
        // Tasks are walked from last to first, and each entry chooses exactly one suffix from its
        // two flags: finished and allDone gives AllFinish, finished alone gives Finish, anything
        // else gives UnFinish. For example, phaseId 7 with finished true and allDone false parses
        // "@phase7FinishStart". Because of the reverse walk, later entries add their objects
        // first.
        int flagCount = game.tasks.size();
        String phaseSuffix;
        if (flagCount > 0) {
            for (int i = flagCount - 1; i >= 0; i--) {
                ItemEntry flagItem = (ItemEntry) game.tasks.elementAt(i);
                if (flagItem.finished && flagItem.allDone) {
                    phaseSuffix = "AllFinish";
                } else if (flagItem.finished) {
                    phaseSuffix = "Finish";
                } else {
                    phaseSuffix = "UnFinish";
                }
                startIdx1 = scriptText.indexOf(
                    "@phase" + flagItem.phaseId + phaseSuffix + "Start", 0);
                if (startIdx1 != -1) {
                    startIdx1 = scriptText.indexOf("\r\n", startIdx1);
                    end1 = scriptText.indexOf("@phaseEnd", startIdx1);
                    tempStr = scriptText.substring(startIdx1 + 1, end1).trim();
                    parseObjects(tempStr);
                }
                flagItem = null;
                tempStr = null;
            }
        }
        
        // allItems goes through the same suffix selection, also in reverse, and needs no size
        // guard because an empty list simply skips the loop. An id present in both tasks and
        // allItems has its block parsed once per list, so that block's units are built twice.
        for (int i = game.allItems.size() - 1; i >= 0; i--) {
            ItemEntry regularItem = (ItemEntry) game.allItems.elementAt(i);
            if (regularItem.finished && regularItem.allDone) {
                phaseSuffix = "AllFinish";
            } else if (regularItem.finished) {
                phaseSuffix = "Finish";
            } else {
                phaseSuffix = "UnFinish";
            }
            startIdx1 = scriptText.indexOf(
                "@phase" + regularItem.phaseId + phaseSuffix + "Start", 0);
            if (startIdx1 != -1) {
                startIdx1 = scriptText.indexOf("\r\n", startIdx1);
                end1 = scriptText.indexOf("@phaseEnd", startIdx1);
                tempStr = scriptText.substring(startIdx1 + 1, end1).trim();
                parseObjects(tempStr);
            }
            
            // Extra FinishAndAllFinish phase
            if (regularItem.finished && regularItem.allDone) {
                startIdx1 = scriptText.indexOf(
                    "@phase" + regularItem.phaseId + "FinishAndAllFinish" + "Start", 0);
                if (startIdx1 != -1) {
                    startIdx1 = scriptText.indexOf("\r\n", startIdx1);
                    end1 = scriptText.indexOf("@phaseEnd", startIdx1);
                    tempStr = scriptText.substring(startIdx1 + 1, end1).trim();
                    parseObjects(tempStr);
                }
            }
            regularItem = null;
            tempStr = null;
        }
    }
    
    // Load and parse a map's /maps/<id>ss script
    void loadSsScript(int mapId) {
        // Same as loadRsScript apart from the suffix, but it uses mode 0, so without @noAttack the
        // attack flags keep whatever values they already had.
        String scriptText = GameScreen.canvas.readText("/maps/" + mapId + "ss");
        if (scriptText != null && !scriptText.equals("")) {
            parseMapScript(scriptText, 0);
            scriptText = null;
            System.gc();
        } else {
            System.gc();
        }
    }
    
    // Load and parse a map's /maps/<id>es script
    void loadEsScript(int mapId) {
        // Also mode 0; it differs from loadSsScript only in the "es" suffix of the file it reads.
        String scriptText = GameScreen.canvas.readText("/maps/" + mapId + "es");
        if (scriptText != null && !scriptText.equals("")) {
            parseMapScript(scriptText, 0);
            scriptText = null;
            System.gc();
        } else {
            System.gc();
        }
    }
    
    // Parse a phase block — routes role, area, box and sprite definitions and their events to their parsers
    void parseObjects(String objectsText) {
        int end1 = 0;
        String tempStr = "";
        int startIdx1 = 0;
        
        // @unRelive anywhere in the block clears game.active2; nothing in this class sets it back
        // to true.
        if (objectsText.indexOf("@unRelive", 0) != -1) {
            game.active2 = false;
        }
        
        // Parse each @roleStart..@roleEnd block
        startIdx1 = objectsText.indexOf("@roleStart", 0);
        while (startIdx1 != -1) {
            end1 = objectsText.indexOf("@roleEnd", startIdx1);
            tempStr = objectsText.substring(startIdx1 + 1, end1);
            parseRole(tempStr);
            startIdx1 = objectsText.indexOf("@roleStart", end1);
        }
        
        // Parse each @roleEventStart..@roleEventEnd block
        startIdx1 = objectsText.indexOf("@roleEventStart", 0);
        while (startIdx1 != -1) {
            end1 = objectsText.indexOf("@roleEventEnd", startIdx1);
            tempStr = objectsText.substring(startIdx1 + 1, end1);
            parseEventGroup(tempStr, 16); // 16 = role object
            startIdx1 = objectsText.indexOf("@roleEventStart", end1);
        }
        
        // Parse each @areaStart..@areaEnd block
        startIdx1 = objectsText.indexOf("@areaStart", 0);
        while (startIdx1 != -1) {
            end1 = objectsText.indexOf("@areaEnd", startIdx1);
            tempStr = objectsText.substring(startIdx1 + 1, end1);
            parseAreaObject(tempStr);
            startIdx1 = objectsText.indexOf("@areaStart", end1);
        }
        
        // Parse each @areaEventStart..@areaEventEnd block
        startIdx1 = objectsText.indexOf("@areaEventStart", 0);
        while (startIdx1 != -1) {
            end1 = objectsText.indexOf("@areaEventEnd", startIdx1);
            tempStr = objectsText.substring(startIdx1 + 1, end1);
            parseEventGroup(tempStr, 50); // 50 = area object
            startIdx1 = objectsText.indexOf("@areaEventStart", end1);
        }
        
        // Parse each @boxStart..@boxEnd block
        startIdx1 = objectsText.indexOf("@boxStart", 0);
        while (startIdx1 != -1) {
            end1 = objectsText.indexOf("@boxEnd", startIdx1);
            tempStr = objectsText.substring(startIdx1 + 1, end1);
            parseBox(tempStr);
            startIdx1 = objectsText.indexOf("@boxStart", end1);
        }
        
        // Parse each @spriteStart..@spriteEnd block
        startIdx1 = objectsText.indexOf("@spriteStart", 0);
        while (startIdx1 != -1) {
            end1 = objectsText.indexOf("@spriteEnd", startIdx1);
            tempStr = objectsText.substring(startIdx1 + 1, end1);
            parseSprite(tempStr);
            startIdx1 = objectsText.indexOf("@spriteStart", end1);
        }
        
        tempStr = null;
    }
    
    // Parse a single role (NPC) definition block
    void parseRole(String roleText) {
        // Each value comes from the first occurrence of its marker in the role text and ends at
        // the following "\r\n". Type id, x and y default to 0 when their markers are missing, but
        // nothing at all is built unless @id is present.
        int objectTypeId = 0;
        int initX = 0;
        int initY = 0;
        int startIdx1 = 0;
        int endIdx1 = 0;
        String tempStr1 = "";
        
        // Object type ID
        startIdx1 = roleText.indexOf("@objID", 0);
        if (startIdx1 != -1) {
            endIdx1 = roleText.indexOf("=", startIdx1);
            tempStr1 = roleText.substring(endIdx1 + 1, roleText.indexOf("\r\n", endIdx1));
            objectTypeId = Integer.parseInt(tempStr1);
        }
        
        // NPC ID for event lookup
        startIdx1 = roleText.indexOf("@id", 0);
        if (startIdx1 != -1) {
            endIdx1 = roleText.indexOf("=", startIdx1);
            tempStr1 = roleText.substring(endIdx1 + 1, roleText.indexOf("\r\n", endIdx1));
            int npcId = Integer.parseInt(tempStr1);
            
            startIdx1 = roleText.indexOf("@x", 0);
            if (startIdx1 != -1) {
                endIdx1 = roleText.indexOf("=", startIdx1);
                tempStr1 = roleText.substring(endIdx1 + 1, roleText.indexOf("\r\n", endIdx1));
                initX = Integer.parseInt(tempStr1);
            }
            
            startIdx1 = roleText.indexOf("@y", 0);
            if (startIdx1 != -1) {
                endIdx1 = roleText.indexOf("=", startIdx1);
                tempStr1 = roleText.substring(endIdx1 + 1, roleText.indexOf("\r\n", endIdx1));
                initY = Integer.parseInt(tempStr1);
            }
            
            tempStr1 = null;
            // Script coordinates are in the map's own units and are converted with
            // GameScreen.toPixelX/Y before the Actor is created. The new actor starts with
            // game.npcSpeed; @walk below can then overwrite its speed and set stage and period.
            Actor npc = new Actor(game,
                GameScreen.toPixelX(initX),
                GameScreen.toPixelY(initY),
                0, 
                game.npcSpeed, objectTypeId, npcId, 1);
                
            // Walk speed and period
            startIdx1 = roleText.indexOf("@walk", 0);
            if (startIdx1 != -1) {
                int speedEq = roleText.indexOf("=", roleText.indexOf("@speed", startIdx1));
                int speedEnd = roleText.indexOf("|", speedEq);
                npc.speed = Integer.parseInt(roleText.substring(speedEq + 1, speedEnd));
                
                int periodEq = roleText.indexOf("=", speedEnd);
                int period = Integer.parseInt(roleText.substring(periodEq + 1, roleText.indexOf("\r\n", periodEq)));
                
                npc.stage = 1; // auto-walk enabled
                npc.period = period;
            }
            
            // Facing direction: 0 = up, 2 = down, -1 = left, 1 = right
            startIdx1 = roleText.indexOf("@dir", 0);
            if (startIdx1 != -1) {
                endIdx1 = roleText.indexOf("=", startIdx1);
                tempStr1 = roleText.substring(endIdx1 + 1, roleText.indexOf("\r\n", endIdx1));
                
                if (tempStr1.equals("up")) {
                    npc.facing = 0;
                } else if (tempStr1.equals("down")) {
                    npc.facing = 2;
                } else if (tempStr1.equals("left")) {
                    npc.facing = -1;
                } else if (tempStr1.equals("right")) {
                    npc.facing = 1;
                }
            } else {
                npc.facing = 0; // default: up
            }            
            
            // chooseDownFrame runs only after facing is settled. appendUnit returns the array that
            // replaces game.actors, so the new NPC becomes visible to findObject for any event
            // group parsed afterwards.
            Actor.chooseDownFrame(npc);
            game.actors = game.appendUnit(game.actors, npc, true);
        }
    }
    
    // Look up an object by slot ID and type (role = 16, area = 50)
    Unit findObject(int slotId, int type) {
        Unit result = null;
        int unitCount = 0;
        
        if (type == 16) {
            if (slotId == 1) {
                result = game.currentSkill;
            } else if (game.actors != null && game.actors.length > 0) {
                for (int i = 0; i < game.actors.length; i++) {
                    Unit unit = game.actors[i];
                    if (unit.id == slotId) {
                        result = unit;
                        break;
                    }
                }
            }
        } else if (type == 50) {
            unitCount = game.areas.size();
            
            for (int i = 0; i < unitCount; i++) {
                Unit unit = (Unit) game.areas.elementAt(i);
                if (unit.id == slotId) {
                    result = unit;
                    break;
                }
            }
        }
        
        return result;
    }
    
    // Parse spawn settings @appearEnemy — max count, monster entries and levels
    void parseSpawnSettings(String settingsText) {
        int winRewardStartIndex = 0;
        int s3EndIndex = 0;
        String monIdConfig = "";
        int startIdx1 = 0;
        int endIdx1 = 0;
        String monIdStr = "";
        
        // Max spawn count
        startIdx1 = settingsText.indexOf("@maxCount=", 0);
        startIdx1 = settingsText.indexOf("=", startIdx1);
        endIdx1 = settingsText.indexOf("|", startIdx1);
        monIdConfig = settingsText.substring(startIdx1 + 1, endIdx1);
        game.maxEnemies = Integer.parseInt(monIdConfig);
        
        // Monster entries (comma-separated)
        startIdx1 = settingsText.indexOf("@mID=", 0);
        startIdx1 = settingsText.indexOf("=", startIdx1);
        endIdx1 = settingsText.indexOf("|", startIdx1);
        monIdConfig = settingsText.substring(startIdx1 + 1, endIdx1);
        
        winRewardStartIndex = 0;
        s3EndIndex = monIdConfig.indexOf(",", winRewardStartIndex);
        
        while (s3EndIndex != -1) {
            monIdStr = monIdConfig.substring(winRewardStartIndex, s3EndIndex);
            MagicSpec magicSpec = parseMagicSpec(monIdStr);
            game.encounterTable.addElement(magicSpec);
            magicSpec = null;
            
            winRewardStartIndex = s3EndIndex + 1;
            s3EndIndex = monIdConfig.indexOf(",", winRewardStartIndex);
        }
        
        if (s3EndIndex == -1) {
            monIdStr = monIdConfig.substring(winRewardStartIndex,
                monIdConfig.length());
            MagicSpec magicSpec = parseMagicSpec(monIdStr);
            game.encounterTable.addElement(magicSpec);
            magicSpec = null;
        }
        
        // Levels: every value but the last goes to minEnemyLevel, the last to minEnemies
        startIdx1 = settingsText.indexOf("@level", 0);
        startIdx1 = settingsText.indexOf("=", startIdx1);
        endIdx1 = settingsText.indexOf("|", startIdx1);
        if (endIdx1 == -1) {
            endIdx1 = settingsText.length();
        }
        
        monIdConfig = settingsText.substring(startIdx1 + 1, endIdx1);
        winRewardStartIndex = 0;
        s3EndIndex = monIdConfig.indexOf(",", winRewardStartIndex);
        
        while (s3EndIndex != -1) {
            monIdStr = monIdConfig.substring(winRewardStartIndex, s3EndIndex);
            winRewardStartIndex = s3EndIndex + 1;
            s3EndIndex = monIdConfig.indexOf(",", winRewardStartIndex);
            game.minEnemyLevel = Integer.parseInt(monIdStr);
        }
        
        if (s3EndIndex == -1) {
            monIdStr = monIdConfig.substring(winRewardStartIndex,
                monIdConfig.length());
            game.maxEnemyLevel = Integer.parseInt(monIdStr);
        }
    }
    
    // Check whether an entry with the given phase ID is in either phase list
    boolean hasPhaseId(int phaseId) {
        int flagCount = game.tasks.size();
        for (int i = 0; i < flagCount; i++) {
            if (((ItemEntry) game.tasks.elementAt(i)).phaseId == phaseId) {
                return true;
            }
        }

        int allCount = game.allItems.size();
        for (int i = 0; i < allCount; i++) {
            if (((ItemEntry) game.allItems.elementAt(i)).phaseId == phaseId) {
                return true;
            }
        }

        return false;
    }
    
    // Parse an event group — attaches its @beS..@beE entries to a role or area
    void parseEventGroup(String eventGroupText, int objType) {
        int boxStart = 0;
        int boxEnd = 0;
        int objId = 0;
        Unit targetObject = null;
        
        boxStart = eventGroupText.indexOf("@id", 0);
        if (boxStart != -1) {
            boxStart = eventGroupText.indexOf("=", boxStart);
            boxEnd = eventGroupText.indexOf("\r\n", boxStart);
            String tempStr = eventGroupText.substring(boxStart + 1, boxEnd);
            objId = Integer.parseInt(tempStr);
            
            boxStart = eventGroupText.indexOf("noTaskID", 0);
            if (boxStart != -1) {
                boxStart = eventGroupText.indexOf("=", boxStart);
                boxEnd = eventGroupText.indexOf("\r\n", boxStart);
                tempStr = eventGroupText.substring(boxStart + 1, boxEnd);
                if (hasPhaseId(Integer.parseInt(tempStr))) {
                    return;
                }
            }
            
            targetObject = findObject(objId, objType);
            
            // Each entry's text runs from @beS up to just before the next @beE. Its @beid is read
            // from the group text after that @beS. Entries whose id game.isEventDone reports as
            // done are never rebuilt, so events that have already happened do not return when the
            // map is parsed again.
            int boxS = eventGroupText.indexOf("@beS", 0);
            String tmpStr = "";
            Vector phaseVector = null;
            
            while (boxS != -1) {
                int beEnd = eventGroupText.indexOf("@beE", boxS);
                
                tmpStr = eventGroupText.substring(boxS, beEnd);
                
                boxStart = eventGroupText.indexOf("=", eventGroupText.indexOf("@beid", boxS));
                boxEnd = eventGroupText.indexOf("\r\n", boxStart);
                tempStr = eventGroupText.substring(boxStart + 1, boxEnd);
                
                int entryId = Integer.parseInt(tempStr);
                if (!game.isEventDone(entryId)) {
                    phaseVector = buildEntryVector(tmpStr, targetObject, entryId);
                }
                
                boxS = eventGroupText.indexOf("@beS", beEnd);
                
                // buildEntryVector always puts four header strings first, so any vector it built
                // passes this size check. phaseVector is reset to null on every pass, which keeps
                // a skipped entry from adding the previous entry's vector a second time.
                if ((phaseVector != null) && (phaseVector.size() > 0)) {
                    targetObject.addRecord(phaseVector);
                }
                
                phaseVector = null;
            }
            
            // Runs once per group, after every entry has been added, so the unit's items are
            // rebuilt from its complete record list, including records added by earlier groups for
            // the same unit.
            targetObject.setItems(game.records(targetObject.records));
            
            tempStr = null;
            tmpStr = null;
        }
    }
    
    // Parse a single @eid event into a Token; unknown event names give null
    Token parseEvent(String eventText, Unit sourceObject) {
        // Each branch finds its fields by searching for a marker, then the '=' after it, and cuts
        // the value at the next '|' or, where the code allows it, at the end of the text. Units
        // named by @mID are resolved here, at parse time, so they must already be built. A name
        // with no branch returns null, which parseEventList drops. The number given to each
        // constructor is fixed per event name.
        Token result = null;
        String tempStrArg = "";
        
        // Extract @eid name; the arguments keep the text from the name onwards
        int eidIdx = eventText.indexOf("=", eventText.indexOf("@eid", 0));
        int end3 = eventText.indexOf("|", eidIdx);
        if (end3 == -1) {
            end3 = eventText.length();
        } else {
            tempStrArg = eventText.substring(eidIdx + 1, eventText.length());
        }
        String eventName = eventText.substring(eidIdx + 1, end3);
        
        if (eventName.equals("MOVIE_ON")) {
            result = new Token(1);
        } else if (eventName.equals("MOVIE_OFF")) {
            result = new Token(2);
        } else if (eventName.equals("AUTOHINT_EVENT")) {
            // The event name contains no '=', so the first '=' in the argument text belongs to the
            // first field. The hint text runs from there to the end and may itself contain '|'.
            String text = tempStrArg.substring(tempStrArg.indexOf("=", 0) + 1, tempStrArg.length());
            result = new MessageEntry(5, text, null);
        } else if (eventName.equals("EFFECT_POET_EVENT")) {
            // The three fields are found in order: @path is searched after the end of @str, and
            // @speed after @path. @str and @path must each be followed by '|', and @speed, which
            // runs to the end, must come last.
            int strEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@str=", 0));
            int strEnd = tempStrArg.indexOf("|", strEq);
            String poem = tempStrArg.substring(strEq + 1, strEnd);
            int pathEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@path=", strEnd));
            String path = tempStrArg.substring(pathEq + 1, tempStrArg.indexOf("|", pathEq));
            int speed = Integer.parseInt(tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@speed=", pathEq)) + 1, tempStrArg.length()));
            result = new MessageEntry(69, poem, path, speed);
        } else if (eventName.equals("SET_MONSTER_ITEM_ARRAY")) {
            // The item list after @item= is passed on as raw text without being split; only the
            // monster id is converted to an int.
            int idEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mID=", 0));
            String mId = tempStrArg.substring(idEq + 1, tempStrArg.indexOf("|", idEq));
            String items = tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@item=", idEq)) + 1, tempStrArg.length());
            result = new MessageEntry(68, Integer.parseInt(mId), items);
        } else if (eventName.equals("CHANGEHEAD_EVENT")) {
            // The image path runs to the end of the text. The role is looked up with type 16 now,
            // so a role that is not built yet gives a null target.
            int idEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mID=", 0));
            String mId = tempStrArg.substring(idEq + 1, tempStrArg.indexOf("|", idEq));
            String path = tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@path=", idEq)) + 1, tempStrArg.length());
            result = new MessageEntry(67, path, findObject(Integer.parseInt(mId), 16));
        } else if (eventName.equals("CHANGEMAPMAN_EVENT")) {
            // The second field is searched with its leading "|@mapManID=", so it is found only
            // when it follows a separator, and its value runs to the end of the text.
            int idEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mID=", 0));
            int mId = Integer.parseInt(tempStrArg.substring(idEq + 1, tempStrArg.indexOf("|", idEq)));
            String mapManId = tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("|@mapManID=", idEq)) + 1, tempStrArg.length());
            result = new LevelData(66, Integer.parseInt(mapManId), findObject(mId, 16));
        } else if (eventName.equals("BAOZHOGN_EVENT")) {
            String path = tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@path=", 0)) + 1, tempStrArg.length());
            result = new MessageEntry(65, path, null);
        } else if (eventName.equals("FLASH_SCREEN_EVENT")) {
            result = new Token(10);
        } else if (eventName.equals("SHINE_EVENT")) {
            // The id after "@mID" runs to the end of the text, so it must be the only field; the
            // role is resolved as type 16.
            Unit target = findObject(Integer.parseInt(tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@mID", 0)) + 1, tempStrArg.length())), 16);
            result = new LevelData(59, 0, target);
        } else if (eventName.equals("SET_MANISCANSEE_EVENT")) {
            // "T" gives 1; any other text, including "F", gives 0. For example, "@mID=4|@is=T"
            // builds LevelData(60, 1, role 4).
            int idEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mID=", 0));
            Unit target = findObject(Integer.parseInt(tempStrArg.substring(idEq + 1, tempStrArg.indexOf("|", idEq))), 16);
            String flag = tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("|@is=", idEq)) + 1, tempStrArg.length());
            int visible;
            if (flag.equals("T")) {
                visible = 1;
            } else {
                visible = 0;
            }
            result = new LevelData(60, visible, target);
        } else if (eventName.equals("DAOGUANG_EVENT")) {
            result = new Token(61);
        } else if (eventName.equals("EFFECT_EVENT")) {
            // Builds the same kind of token, with id 62, that parseEventList prepends with a
            // random value; here the value comes from the script after "@a=".
            int effect = Integer.parseInt(tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@a=", 0)) + 1, tempStrArg.length()));
            result = new LevelData(62, effect);
        } else if (eventName.equals("SPEAK_EVENT")) {
            // An empty or blank @mID keeps the caller's sourceObject, the unit whose group is
            // being parsed, as the speaker. The spoken text starts after the '=' that follows
            // @mID's '|' and runs to the end. For example, "SPEAK_EVENT|@mID=|@txt=Hello" gives
            // "Hello" spoken by the group's own unit.
            int idEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mID", 0));
            int idEnd = tempStrArg.indexOf("|", idEq);
            String mIDStr = tempStrArg.substring(idEq + 1, idEnd);
            if (!mIDStr.trim().equals("")) {
                sourceObject = findObject(Integer.parseInt(mIDStr), 16);
            }
            String text = tempStrArg.substring(tempStrArg.indexOf("=", idEnd) + 1, tempStrArg.length());
            result = new MessageEntry(0, text, sourceObject);
            // Both flags are searched across the whole argument text, spoken text included, since
            // that text runs to the end.
            if (tempStrArg.indexOf("@isTurn=F", 0) != -1) {
                ((MessageEntry) result).turnToHero = false;
            }
            if (tempStrArg.indexOf("@blackScreen", 0) != -1) {
                ((MessageEntry) result).blackScreen = true;
            }
        } else if (eventName.equals("NPCMOVE_EVENT")) {
            // @x, @y, @mID and @isT must each be followed by '|', while @isF may end the text. For
            // both flags, "T" means true and any other text means false. The target tile is
            // converted to pixels before the MoveEvent is built.
            int xEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@x=", 0));
            int targetX = Integer.parseInt(tempStrArg.substring(xEq + 1, tempStrArg.indexOf("|", xEq)));
            int yEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@y=", 0));
            int targetY = Integer.parseInt(tempStrArg.substring(yEq + 1, tempStrArg.indexOf("|", yEq)));
            
            int idEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mID=", 0));
            String s1 = tempStrArg.substring(idEq + 1, tempStrArg.indexOf("|", idEq));
            if (!s1.trim().equals("")) {
                sourceObject = findObject(Integer.parseInt(s1), 16);
            }
            
            int tEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@isT=", 0));
            String s11 = tempStrArg.substring(tEq + 1, tempStrArg.indexOf("|", tEq));
            boolean isWork = false;
            if (s11.equals("T")) {
                isWork = true;
            } else if (s11.equals("F")) {
                isWork = false;
            }
            int fEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@isF=", 0));
            int fEnd = tempStrArg.indexOf("|", fEq);
            if (fEnd == -1) {
                fEnd = tempStrArg.length();
            }
            String s2 = tempStrArg.substring(fEq + 1, fEnd);
            boolean isF = false;
            if (s2.equals("T")) {
                isF = true;
            } else if (s2.equals("F")) {
                isF = false;
            }
            
            result = new MoveEvent(3, GameScreen.toPixelX(targetX),
                GameScreen.toPixelY(targetY), sourceObject, isWork, isF);
        } else if (eventName.equals("STARTQUAKE_EVENT")) {
            result = new Token(8);
        } else if (eventName.equals("FocusMoveEvent")) {
            // @x, @y and @speed must each be followed by '|', and only @isT may end the text. The
            // focus point is converted to pixels, but the speed is passed on unchanged.
            int xEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@x=", 0));
            int focusX = Integer.parseInt(tempStrArg.substring(xEq + 1, tempStrArg.indexOf("|", xEq)));
            int yEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@y=", 0));
            int focusY = Integer.parseInt(tempStrArg.substring(yEq + 1, tempStrArg.indexOf("|", yEq)));
            int speedEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@speed=", 0));
            int speedA = Integer.parseInt(tempStrArg.substring(speedEq + 1, tempStrArg.indexOf("|", speedEq)));
            
            int tEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@isT=", 0));
            int tEnd = tempStrArg.indexOf("|", tEq);
            if (tEnd == -1) {
                tEnd = tempStrArg.length();
            }
            String s11 = tempStrArg.substring(tEq + 1, tEnd);
            boolean isWork = false;
            if (s11.equals("T")) {
                isWork = true;
            } else if (s11.equals("F")) {
                isWork = false;
            }
            
            result = new ItemEntry2(6, GameScreen.toPixelX(focusX),
                GameScreen.toPixelY(focusY), speedA, isWork);
        } else if (eventName.equals("STOPQUAKE_EVENT")) {
            result = new Token(9);
        } else if (eventName.equals("RECOVER_MONSTER_EVENT")) {
            // Like most single-value events below, the value after "@a" runs to the next '|' or to
            // the end of the text and is parsed as an int.
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a=", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(74, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("REMOVE_MONSTER_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a=", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(73, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("RECOVER_MAP_ROLE_EVENT")) {
            // Both fields are searched from the start of the argument text, so @a and @mapID may
            // appear in either order, and either may be the last field.
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a=", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            int roleId = Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd));
            int mapEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mapID=", 0));
            int mapEnd = tempStrArg.indexOf("|", mapEq);
            if (mapEnd == -1) {
                mapEnd = tempStrArg.length();
            }
            int mapId = Integer.parseInt(tempStrArg.substring(mapEq + 1, mapEnd));
            result = new LevelData(78, roleId, mapId);
        } else if (eventName.equals("RECOVER_ROLL_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a=", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(71, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("SET_FLY_EVENT")) {
            // Only the exact text "true" gives 1; "True", "1" and every other value give 0.
            String flag = tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@a=", 0)) + 1, tempStrArg.length());
            int fly;
            if (flag.equals("true")) {
                fly = 1;
            } else {
                fly = 0;
            }
            result = new LevelData(72, fly);
        } else if (eventName.equals("DEL_MAP_ROLE_EVENT")) {
            // Uses the same two-field layout as RECOVER_MAP_ROLE_EVENT but builds a token with id
            // 77 instead of 78.
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a=", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            int roleId = Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd));
            int mapEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mapID=", 0));
            int mapEnd = tempStrArg.indexOf("|", mapEq);
            if (mapEnd == -1) {
                mapEnd = tempStrArg.length();
            }
            int mapId = Integer.parseInt(tempStrArg.substring(mapEq + 1, mapEnd));
            result = new LevelData(77, roleId, mapId);
        } else if (eventName.equals("DEL_ROLL_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a=", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(70, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("DEL_EVENT_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a=", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(11, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("MOTION_EVENT")) {
            // @mID must be followed by '|', and a blank value keeps the group's unit as the one
            // that moves. @motionID may end the text.
            int idEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mID", 0));
            String s1 = tempStrArg.substring(idEq + 1, tempStrArg.indexOf("|", idEq));
            if (!s1.trim().equals("")) {
                sourceObject = findObject(Integer.parseInt(s1), 16);
            }
            int motionEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@motionID", 0));
            int motionEnd = tempStrArg.indexOf("|", motionEq);
            if (motionEnd == -1) {
                motionEnd = tempStrArg.length();
            }
            String motion = tempStrArg.substring(motionEq + 1, motionEnd);
            result = new LevelData(13, Integer.parseInt(motion), sourceObject);
        } else if (eventName.equals("SET_SHADOW_SCREEN")) {
            // The mapping is the reverse of SET_FLY_EVENT's: "true" gives 0 and any other text
            // gives 1. For example, "@a=false" builds LevelData(90, 1).
            String flag = tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0)) + 1, tempStrArg.length());
            int shadow;
            if (flag.equals("true")) {
                shadow = 0;
            } else {
                shadow = 1;
            }
            result = new LevelData(90, shadow);
        } else if (eventName.equals("MAN_TURN_EVENT")) {
            // direc starts at -1, the same value as "left", so an unrecognised direction word
            // turns the unit left.
            int idEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mID", 0));
            String s1 = tempStrArg.substring(idEq + 1, tempStrArg.indexOf("|", idEq));
            if (!s1.trim().equals("")) {
                sourceObject = findObject(Integer.parseInt(s1), 16);
            }
            int dirEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@dir", 0));
            int dirEnd = tempStrArg.indexOf("|", dirEq);
            if (dirEnd == -1) {
                dirEnd = tempStrArg.length();
            }
            String dirStr = tempStrArg.substring(dirEq + 1, dirEnd);
            int direc = -1;
            if (dirStr.equals("up")) {
                direc = 0;
            } else if (dirStr.equals("down")) {
                direc = 2;
            } else if (dirStr.equals("left")) {
                direc = -1;
            } else if (dirStr.equals("right")) {
                direc = 1;
            }
            result = new LevelData(14, direc, sourceObject);
        } else if (eventName.equals("DEL_BACKMAN_EVENT")) {
            // This value and the similar ones below run from the '=' after "@a" to the end of the
            // text, so the field must be the last one and contain only digits.
            int value = Integer.parseInt(tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0)) + 1, tempStrArg.length()));
            result = new LevelData(85, value);
        } else if (eventName.equals("OPEN_MAPPOINT_EVENT")) {
            int value = Integer.parseInt(tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0)) + 1, tempStrArg.length()));
            result = new LevelData(92, value);
        } else if (eventName.equals("SHOW_MONSTER_EVENT")) {
            int value = Integer.parseInt(tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0)) + 1, tempStrArg.length()));
            result = new LevelData(93, value);
        } else if (eventName.equals("SAVE_GAME_EVENT")) {
            result = new Token(91);
        } else if (eventName.equals("DEL_FOLLOW_NPC")) {
            int value = Integer.parseInt(tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0)) + 1, tempStrArg.length()));
            result = new LevelData(88, value);
        } else if (eventName.equals("SET_ANI_PLAY")) {
            // @ani, @actID, @x and @y must each be followed by '|', and @count runs to the end.
            // Unlike NPCMOVE_EVENT, x and y are passed on without pixel conversion.
            int aniEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@ani", 0));
            String s4 = tempStrArg.substring(aniEq + 1, tempStrArg.indexOf("|", aniEq));
            int actEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@actID", 0));
            String s3 = tempStrArg.substring(actEq + 1, tempStrArg.indexOf("|", actEq));
            int xEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@x=", 0));
            String s2 = tempStrArg.substring(xEq + 1, tempStrArg.indexOf("|", xEq));
            int yEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@y=", 0));
            String s1 = tempStrArg.substring(yEq + 1, tempStrArg.indexOf("|", yEq));
            String s0 = tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@count=", 0)) + 1, tempStrArg.length());
            
            result = new LevelData(89, s4, Integer.parseInt(s3), Integer.parseInt(s2), Integer.parseInt(s1), Integer.parseInt(s0));
        } else if (eventName.equals("ADD_FOLLOW_NPC")) {
            int value = Integer.parseInt(tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0)) + 1, tempStrArg.length()));
            result = new LevelData(87, value);
        } else if (eventName.equals("ADD_EXP_EVENT")) {
            int value = Integer.parseInt(tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0)) + 1, tempStrArg.length()));
            result = new LevelData(86, value);
        } else if (eventName.equals("ADD_BACKMAN_EVENT")) {
            int value = Integer.parseInt(tempStrArg.substring(
                tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0)) + 1, tempStrArg.length()));
            result = new LevelData(84, value);
        } else if (eventName.equals("MAN_WAITING_EVENT")) {
            int idEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mID", 0));
            String s1 = tempStrArg.substring(idEq + 1, tempStrArg.indexOf("|", idEq));
            if (!s1.trim().equals("")) {
                sourceObject = findObject(Integer.parseInt(s1), 16);
            }
            int frameEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@frame", 0));
            int frameEnd = tempStrArg.indexOf("|", frameEq);
            if (frameEnd == -1) {
                frameEnd = tempStrArg.length();
            }
            String frame = tempStrArg.substring(frameEq + 1, frameEnd);
            result = new LevelData(15, Integer.parseInt(frame), sourceObject);
        } else if (eventName.equals("GOTO_ITEMSHOP_EVENT")) {
            result = new Token(28);
        } else if (eventName.equals("STAGECHANGE_EVENT")) {
            // @stage and @y may end the text, but @dir and @x need a following '|'. diree starts
            // at 1, the value for "right", so an unrecognised word faces right. The target tile is
            // converted to pixels.
            int stageEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@stage", 0));
            int stageEnd = tempStrArg.indexOf("|", stageEq);
            if (stageEnd == -1) {
                stageEnd = tempStrArg.length();
            }
            String s11 = tempStrArg.substring(stageEq + 1, stageEnd);
            
            int dirEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@dir", 0));
            String s2 = tempStrArg.substring(dirEq + 1, tempStrArg.indexOf("|", dirEq));
            int diree = 1;
            if (s2.equals("up")) {
                diree = 0;
            } else if (s2.equals("down")) {
                diree = 2;
            } else if (s2.equals("left")) {
                diree = -1;
            } else if (s2.equals("right")) {
                diree = 1;
            }
            
            int xEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@x", 0));
            int targetX = Integer.parseInt(tempStrArg.substring(xEq + 1, tempStrArg.indexOf("|", xEq)));
            
            int yEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@y", 0));
            int yEnd = tempStrArg.indexOf("|", yEq);
            if (yEnd == -1) {
                yEnd = tempStrArg.length();
            }
            int targetY = Integer.parseInt(tempStrArg.substring(yEq + 1, yEnd));
            
            result = new Span(4, Integer.parseInt(s11), diree, GameScreen.toPixelX(targetX), GameScreen.toPixelY(targetY));
        } else if (eventName.equals("GOTO_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(37, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("GOTO_FIGHT_EVENT")) {
            // @needHint anywhere turns the hint off. @win and @lose are searched from the start of
            // the text. Each monster group reads @mID, then @level after it, "|@magic=" after that
            // and "|@attackID=" after that, and the next @mID is searched from the end of the
            // attack value. For example, "@mID=7|@level=5|@magic=3&9|@attackID=|@mID=8..." first
            // creates monster 7 at level 5 with magic {3,9} and attack -1.
            boolean needHint = true;
            if (tempStrArg.indexOf("@needHint", 0) != -1) {
                needHint = false;
            }
            
            int winEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@win", 0));
            int winEnd = tempStrArg.indexOf("|", winEq);
            if (winEnd == -1) {
                winEnd = tempStrArg.length();
            }
            String s11 = tempStrArg.substring(winEq + 1, winEnd);
            
            int loseEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@lose", 0));
            int loseEnd = tempStrArg.indexOf("|", loseEq);
            if (loseEnd == -1) {
                loseEnd = tempStrArg.length();
            }
            String s2 = tempStrArg.substring(loseEq + 1, loseEnd);
            
            int mIdx = tempStrArg.indexOf("@mID", 0);
            Vector spaces = new Vector();
            int attackEnd;
            for (; mIdx != -1; mIdx = tempStrArg.indexOf("@mID", attackEnd)) {
                int idEq = tempStrArg.indexOf("=", mIdx);
                int idEnd = tempStrArg.indexOf("|", idEq);
                if (idEnd == -1) {
                    idEnd = tempStrArg.length();
                }
                String s1 = tempStrArg.substring(idEq + 1, idEnd);
                
                int levelEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@level", idEnd));
                int levelEnd = tempStrArg.indexOf("|", levelEq);
                if (levelEnd == -1) {
                    levelEnd = tempStrArg.length();
                }
                String s0 = tempStrArg.substring(levelEq + 1, levelEnd);
                
                int magicEq = tempStrArg.indexOf("=", tempStrArg.indexOf("|@magic=", levelEnd));
                int magicEnd = tempStrArg.indexOf("|", magicEq);
                if (magicEnd == -1) {
                    magicEnd = tempStrArg.length();
                }
                String s_1 = tempStrArg.substring(magicEq + 1, magicEnd);
                
                int attackEq = tempStrArg.indexOf("=", tempStrArg.indexOf("|@attackID=", magicEnd));
                attackEnd = tempStrArg.indexOf("|", attackEq);
                if (attackEnd == -1) {
                    attackEnd = tempStrArg.length();
                }
                
                // Magic IDs are separated by '&'
                int[] magicIDS = null;
                // Magic ids are split on '&': "3&9" becomes {3, 9}, a value with no '&' becomes a
                // one-element array, and an empty value leaves the array null.
                if (s_1 != null && !s_1.equals("")) {
                    int pos = 0;
                    int amp;
                    Vector vector1 = new Vector();
                    while ((amp = s_1.indexOf("&", pos)) != -1) {
                        vector1.addElement(s_1.substring(pos, amp));
                        pos = amp + 1;
                    }
                    vector1.addElement(s_1.substring(pos, s_1.length()));
                    int vSize1 = vector1.size();
                    magicIDS = new int[vSize1];
                    for (int i = 0; i < vSize1; i++) {
                        magicIDS[i] = Integer.parseInt((String) vector1.elementAt(i));
                    }
                }
                String s_s_1 = tempStrArg.substring(attackEq + 1, attackEnd);
                int end13;
                if (s_s_1 != null && !s_s_1.equals("")) {
                    end13 = Integer.parseInt(s_s_1);
                } else {
                    end13 = -1;
                }
                int level = Integer.parseInt(s0);
                // Monsters are created now, with 0 as the last argument, so the fight's line-up is
                // fixed when the script is parsed and not when the event runs.
                spaces.addElement(game.createMonster(Integer.parseInt(s1), level, magicIDS, end13, 0));
            }
            
            result = new LevelData(38, spaces, Integer.parseInt(s11), Integer.parseInt(s2), needHint);
        } else if (eventName.equals("IS_HAVE_ENOUGH_SW")) {
            // All IS_HAVE_* style checks share this layout: @a, @yes and @no each end at '|' or at
            // the end of the text, and all three must be integers. The token keeps them in the
            // order a, yes, no.
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            String aStr = tempStrArg.substring(aEq + 1, aEnd);
            int yesEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@yes", 0));
            int yesEnd = tempStrArg.indexOf("|", yesEq);
            if (yesEnd == -1) {
                yesEnd = tempStrArg.length();
            }
            String yesStr = tempStrArg.substring(yesEq + 1, yesEnd);
            int noEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@no", 0));
            int noEnd = tempStrArg.indexOf("|", noEq);
            if (noEnd == -1) {
                noEnd = tempStrArg.length();
            }
            String noStr = tempStrArg.substring(noEq + 1, noEnd);
            result = new LevelData(53, Integer.parseInt(aStr), Integer.parseInt(yesStr), Integer.parseInt(noStr));
        } else if (eventName.equals("IS_HAVE_PERCENT_VIEW")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            String aStr = tempStrArg.substring(aEq + 1, aEnd);
            int yesEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@yes", 0));
            int yesEnd = tempStrArg.indexOf("|", yesEq);
            if (yesEnd == -1) {
                yesEnd = tempStrArg.length();
            }
            String yesStr = tempStrArg.substring(yesEq + 1, yesEnd);
            int noEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@no", 0));
            int noEnd = tempStrArg.indexOf("|", noEq);
            if (noEnd == -1) {
                noEnd = tempStrArg.length();
            }
            String noStr = tempStrArg.substring(noEq + 1, noEnd);
            result = new LevelData(52, Integer.parseInt(aStr), Integer.parseInt(yesStr), Integer.parseInt(noStr));
        } else if (eventName.equals("IS_HAVE_LEVEL_MONSTER")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            String aStr = tempStrArg.substring(aEq + 1, aEnd);
            int yesEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@yes", 0));
            int yesEnd = tempStrArg.indexOf("|", yesEq);
            if (yesEnd == -1) {
                yesEnd = tempStrArg.length();
            }
            String yesStr = tempStrArg.substring(yesEq + 1, yesEnd);
            int noEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@no", 0));
            int noEnd = tempStrArg.indexOf("|", noEq);
            if (noEnd == -1) {
                noEnd = tempStrArg.length();
            }
            String noStr = tempStrArg.substring(noEq + 1, noEnd);
            result = new LevelData(46, Integer.parseInt(aStr), Integer.parseInt(yesStr), Integer.parseInt(noStr));
        } else if (eventName.equals("IS_HAVE_ENOUGH_MONEY")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            String aStr = tempStrArg.substring(aEq + 1, aEnd);
            int yesEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@yes", 0));
            int yesEnd = tempStrArg.indexOf("|", yesEq);
            if (yesEnd == -1) {
                yesEnd = tempStrArg.length();
            }
            String yesStr = tempStrArg.substring(yesEq + 1, yesEnd);
            int noEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@no", 0));
            int noEnd = tempStrArg.indexOf("|", noEq);
            if (noEnd == -1) {
                noEnd = tempStrArg.length();
            }
            String noStr = tempStrArg.substring(noEq + 1, noEnd);
            result = new LevelData(47, Integer.parseInt(aStr), Integer.parseInt(yesStr), Integer.parseInt(noStr));
        } else if (eventName.equals("SEND_SMS_EVENT")) {
            // GameScreen.defaultMode is set while the script is parsed, not when the event runs:
            // it is 1 without @count and 2 with it. When several such events are parsed, the last
            // one decides the mode.
            int yesEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@yes", 0));
            int yesEnd = tempStrArg.indexOf("|", yesEq);
            if (yesEnd == -1) {
                yesEnd = tempStrArg.length();
            }
            String yesStr = tempStrArg.substring(yesEq + 1, yesEnd);
            int noEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@no", 0));
            int noEnd = tempStrArg.indexOf("|", noEq);
            if (noEnd == -1) {
                noEnd = tempStrArg.length();
            }
            String noStr = tempStrArg.substring(noEq + 1, noEnd);
            if (tempStrArg.indexOf("@count", 0) == -1) {
                GameScreen.defaultMode = 1;
            } else {
                GameScreen.defaultMode = 2;
            }
            result = new LevelData(35, 0, Integer.parseInt(yesStr), Integer.parseInt(noStr));
        } else if (eventName.equals("IS_ALLLEVEL_FINE")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            String aStr = tempStrArg.substring(aEq + 1, aEnd);
            int yesEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@yes", 0));
            int yesEnd = tempStrArg.indexOf("|", yesEq);
            if (yesEnd == -1) {
                yesEnd = tempStrArg.length();
            }
            String yesStr = tempStrArg.substring(yesEq + 1, yesEnd);
            int noEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@no", 0));
            int noEnd = tempStrArg.indexOf("|", noEq);
            if (noEnd == -1) {
                noEnd = tempStrArg.length();
            }
            String noStr = tempStrArg.substring(noEq + 1, noEnd);
            result = new LevelData(75, Integer.parseInt(aStr), Integer.parseInt(yesStr), Integer.parseInt(noStr));
        } else if (eventName.equals("ADD_SW_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(82, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("IS_HAVE_ENOUGH_MONSTER_COUNT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            String aStr = tempStrArg.substring(aEq + 1, aEnd);
            int yesEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@yes", 0));
            int yesEnd = tempStrArg.indexOf("|", yesEq);
            if (yesEnd == -1) {
                yesEnd = tempStrArg.length();
            }
            String yesStr = tempStrArg.substring(yesEq + 1, yesEnd);
            int noEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@no", 0));
            int noEnd = tempStrArg.indexOf("|", noEq);
            if (noEnd == -1) {
                noEnd = tempStrArg.length();
            }
            String noStr = tempStrArg.substring(noEq + 1, noEnd);
            result = new LevelData(57, Integer.parseInt(aStr), Integer.parseInt(yesStr), Integer.parseInt(noStr));
        } else if (eventName.equals("DEL_DIF_ITEM")) {
            // The list holds "id&amount" pairs separated by commas, and every pair must contain
            // '&'. For example, "5&2,9&1" gives girdIDS {5, 9} and girdAmount {2, 1}. The pair
            // after the last comma is handled after the loop, so a list without commas still
            // yields one pair.
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            String s11 = tempStrArg.substring(aEq + 1, aEnd);
            
            // List of "id&amount" pairs separated by commas
            int pos = 0;
            int comma;
            Vector buyList = new Vector();
            while ((comma = s11.indexOf(",", pos)) != -1) {
                String pair = s11.substring(pos, comma);
                int amp = pair.indexOf("&", 0);
                int item_ID = Integer.parseInt(pair.substring(0, amp));
                int item_Amout = Integer.parseInt(pair.substring(amp + 1, pair.length()));
                int[] tempArray = new int[2];
                tempArray[0] = item_ID;
                tempArray[1] = item_Amout;
                buyList.addElement(tempArray);
                pos = comma + 1;
            }
            String s3 = s11.substring(pos, s11.length());
            int amp = s3.indexOf("&", 0);
            int item_ID = Integer.parseInt(s3.substring(0, amp));
            int item_Amout = Integer.parseInt(s3.substring(amp + 1, s3.length()));
            int[] tempArray = new int[2];
            tempArray[0] = item_ID;
            tempArray[1] = item_Amout;
            buyList.addElement(tempArray);
            
            int count = buyList.size();
            int[] girdIDS = new int[count];
            int[] girdAmount = new int[count];
            for (int i = 0; i < count; i++) {
                tempArray = (int[]) buyList.elementAt(i);
                girdIDS[i] = tempArray[0];
                girdAmount[i] = tempArray[1];
            }
            
            result = new LevelData(80, girdIDS, girdAmount, 0, 0);
        } else if (eventName.equals("IS_HAVE_DIF_ITEM")) {
            // Parses the same "id&amount" list as DEL_DIF_ITEM and adds @yes and @no values, so
            // the token carries parallel id and amount arrays plus the two branch numbers.
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            String s11 = tempStrArg.substring(aEq + 1, aEnd);
            int yesEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@yes", 0));
            int yesEnd = tempStrArg.indexOf("|", yesEq);
            if (yesEnd == -1) {
                yesEnd = tempStrArg.length();
            }
            String s2 = tempStrArg.substring(yesEq + 1, yesEnd);
            int noEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@no", 0));
            int noEnd = tempStrArg.indexOf("|", noEq);
            if (noEnd == -1) {
                noEnd = tempStrArg.length();
            }
            String s1 = tempStrArg.substring(noEq + 1, noEnd);
            
            // List of "id&amount" pairs separated by commas
            int pos = 0;
            int comma;
            Vector buyList = new Vector();
            while ((comma = s11.indexOf(",", pos)) != -1) {
                String pair = s11.substring(pos, comma);
                int amp = pair.indexOf("&", 0);
                int item_ID = Integer.parseInt(pair.substring(0, amp));
                int item_Amout = Integer.parseInt(pair.substring(amp + 1, pair.length()));
                int[] tempArray = new int[2];
                tempArray[0] = item_ID;
                tempArray[1] = item_Amout;
                buyList.addElement(tempArray);
                pos = comma + 1;
            }
            String s3 = s11.substring(pos, s11.length());
            int amp = s3.indexOf("&", 0);
            int item_ID = Integer.parseInt(s3.substring(0, amp));
            int item_Amout = Integer.parseInt(s3.substring(amp + 1, s3.length()));
            int[] tempArray = new int[2];
            tempArray[0] = item_ID;
            tempArray[1] = item_Amout;
            buyList.addElement(tempArray);
            
            int count = buyList.size();
            int[] girdIDS = new int[count];
            int[] girdAmount = new int[count];
            for (int i = 0; i < count; i++) {
                tempArray = (int[]) buyList.elementAt(i);
                girdIDS[i] = tempArray[0];
                girdAmount[i] = tempArray[1];
            }
            
            result = new LevelData(79, girdIDS, girdAmount, Integer.parseInt(s2), Integer.parseInt(s1));
        } else if (eventName.equals("IS_HAVE_COUNT_ITEM")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            String s11 = tempStrArg.substring(aEq + 1, aEnd);
            
            // @count must be followed by '|', unlike @a, @yes and @no, which may end the text.
            int endCount = tempStrArg.indexOf("=", tempStrArg.indexOf("@count", 0));
            String s6 = tempStrArg.substring(endCount + 1, tempStrArg.indexOf("|", endCount));
            
            int yesEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@yes", 0));
            int yesEnd = tempStrArg.indexOf("|", yesEq);
            if (yesEnd == -1) {
                yesEnd = tempStrArg.length();
            }
            String s2 = tempStrArg.substring(yesEq + 1, yesEnd);
            
            int noEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@no", 0));
            int noEnd = tempStrArg.indexOf("|", noEq);
            if (noEnd == -1) {
                noEnd = tempStrArg.length();
            }
            String s1 = tempStrArg.substring(noEq + 1, noEnd);
            
            result = new LevelData(76,
                Integer.parseInt(s11), Integer.parseInt(s6), Integer.parseInt(s2), Integer.parseInt(s1));
        } else if (eventName.equals("IS_HAVE_ITEM")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            String aStr = tempStrArg.substring(aEq + 1, aEnd);
            int yesEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@yes", 0));
            int yesEnd = tempStrArg.indexOf("|", yesEq);
            if (yesEnd == -1) {
                yesEnd = tempStrArg.length();
            }
            String yesStr = tempStrArg.substring(yesEq + 1, yesEnd);
            int noEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@no", 0));
            int noEnd = tempStrArg.indexOf("|", noEq);
            if (noEnd == -1) {
                noEnd = tempStrArg.length();
            }
            String noStr = tempStrArg.substring(noEq + 1, noEnd);
            result = new LevelData(54, Integer.parseInt(aStr), Integer.parseInt(yesStr), Integer.parseInt(noStr));
        } else if (eventName.equals("IS_HAVE_MONSTER")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            String aStr = tempStrArg.substring(aEq + 1, aEnd);
            int yesEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@yes", 0));
            int yesEnd = tempStrArg.indexOf("|", yesEq);
            if (yesEnd == -1) {
                yesEnd = tempStrArg.length();
            }
            String yesStr = tempStrArg.substring(yesEq + 1, yesEnd);
            int noEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@no", 0));
            int noEnd = tempStrArg.indexOf("|", noEq);
            if (noEnd == -1) {
                noEnd = tempStrArg.length();
            }
            String noStr = tempStrArg.substring(noEq + 1, noEnd);
            result = new LevelData(42, Integer.parseInt(aStr), Integer.parseInt(yesStr), Integer.parseInt(noStr));
        } else if (eventName.equals("LOSE_ITEM")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(55, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("LOSE_MONSTER")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(43, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("REINIT_SENCE_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(41, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("ALL_ALIVE_EVENT")) {
            result = new Token(40);
        } else if (eventName.equals("FINISH_TASK_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(44, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("LOSE_MONEY")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(48, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("DEL_ALL_MONSTER_EVENT")) {
            result = new Token(49);
        } else if (eventName.equals("GAME_START")) {
            result = new Token(51);
        } else if (eventName.equals("INIT_MONSTER_VIEW")) {
            result = new Token(50);
        } else if (eventName.equals("DEL_TASK_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(45, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("GOTO_STATE_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(39, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("GET_MONEY_EVENT")) {
            // Reads its value from @money instead of @a; otherwise it matches the single-value
            // pattern.
            int moneyEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@money", 0));
            int moneyEnd = tempStrArg.indexOf("|", moneyEq);
            if (moneyEnd == -1) {
                moneyEnd = tempStrArg.length();
            }
            result = new LevelData(31, Integer.parseInt(tempStrArg.substring(moneyEq + 1, moneyEnd)));
        } else if (eventName.equals("GET_MONSTER_EVENT")) {
            // Builds a single monster the same way as one GOTO_FIGHT_EVENT group, but "|@grate="
            // is searched from the start of the text, and its value is passed to createMonster
            // where the fight passes 0. The monster is created at parse time.
            int levelEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@level", 0));
            int levelEnd = tempStrArg.indexOf("|", levelEq);
            if (levelEnd == -1) {
                levelEnd = tempStrArg.length();
            }
            String s1 = tempStrArg.substring(levelEq + 1, levelEnd);
            
            int idEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mID", 0));
            int idEnd = tempStrArg.indexOf("|", idEq);
            if (idEnd == -1) {
                idEnd = tempStrArg.length();
            }
            int monsterId = Integer.parseInt(tempStrArg.substring(idEq + 1, idEnd));
            
            int magicEq = tempStrArg.indexOf("=", tempStrArg.indexOf("|@magic=", idEnd));
            int magicEnd = tempStrArg.indexOf("|", magicEq);
            if (magicEnd == -1) {
                magicEnd = tempStrArg.length();
            }
            String s_1 = tempStrArg.substring(magicEq + 1, magicEnd);
            
            int attackEq = tempStrArg.indexOf("=", tempStrArg.indexOf("|@attackID=", magicEnd));
            int attackEnd = tempStrArg.indexOf("|", attackEq);
            if (attackEnd == -1) {
                attackEnd = tempStrArg.length();
            }

            int grateEq = tempStrArg.indexOf("=", tempStrArg.indexOf("|@grate=", 0));
            int grateEnd = tempStrArg.indexOf("|", grateEq);
            if (grateEnd == -1) {
                grateEnd = tempStrArg.length();
            }
            String s2 = tempStrArg.substring(grateEq + 1, grateEnd);
            
            // Magic IDs are separated by '&'
            int[] magicIDS = null;
            if (s_1 != null && !s_1.equals("")) {
                int pos = 0;
                int amp;
                Vector vector2 = new Vector();
                while ((amp = s_1.indexOf("&", pos)) != -1) {
                    vector2.addElement(s_1.substring(pos, amp));
                    pos = amp + 1;
                }
                vector2.addElement(s_1.substring(pos, s_1.length()));
                int vSize1 = vector2.size();
                magicIDS = new int[vSize1];
                for (int i = 0; i < vSize1; i++) {
                    magicIDS[i] = Integer.parseInt((String) vector2.elementAt(i));
                }
            }
            
            String s_s_1 = tempStrArg.substring(attackEq + 1, attackEnd);
            int attackId;
            if (s_s_1 != null && !s_s_1.equals("")) {
                attackId = Integer.parseInt(s_s_1);
            } else {
                attackId = -1;
            }
            Monster monster = game.createMonster(monsterId, Integer.parseInt(s1), magicIDS, attackId, Integer.parseInt(s2));
            result = new LevelData(36, monster);
        } else if (eventName.equals("GET_ITEM_EVENT")) {
            // With @type, the item is picked by ItemConfig.pickRandomItem using @level and
            // GameScreen.random while the script is parsed, so the choice is fixed for this parse
            // and may differ on the next one. Without @type, the @itemID text is used. Both paths
            // go through a string and are parsed back into the token's int.
            int typeIdx = tempStrArg.indexOf("@type", 0);
            String itemStr;
            if (typeIdx != -1) {
                // Random item of the given type and level
                int typeEq = tempStrArg.indexOf("=", typeIdx);
                int typeEnd = tempStrArg.indexOf("|", typeEq);
                if (typeEnd == -1) {
                    typeEnd = tempStrArg.length();
                }
                int typeValue = Integer.parseInt(tempStrArg.substring(typeEq + 1, typeEnd));
                
                int levelEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@level=", 0));
                int levelEnd = tempStrArg.indexOf("|", levelEq);
                if (levelEnd == -1) {
                    levelEnd = tempStrArg.length();
                }
                
                itemStr = String.valueOf(ItemConfig.pickRandomItem(typeValue,
                    Integer.parseInt(tempStrArg.substring(levelEq + 1, levelEnd)), GameScreen.random, game));
            } else {
                int itemEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@itemID", 0));
                int itemEnd = tempStrArg.indexOf("|", itemEq);
                if (itemEnd == -1) {
                    itemEnd = tempStrArg.length();
                }
                itemStr = tempStrArg.substring(itemEq + 1, itemEnd);
            }
            result = new LevelData(20, Integer.parseInt(itemStr));
        } else if (eventName.equals("BLACKSCREEN_EVENT")) {
            // Reads its text the same way as AUTOHINT_EVENT, from the first '=' to the end, but
            // builds a token with id 56.
            String text = tempStrArg.substring(tempStrArg.indexOf("=", 0) + 1, tempStrArg.length());
            result = new MessageEntry(56, text, null);
        } else if (eventName.equals("GET_TASK_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(21, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("SET_MAN_POS_EVENT")) {
            // The role is resolved as type 16. @x and @y must be followed by '|', while @dir may
            // end the text. An unrecognised direction word leaves f1 at -1, the same value as
            // "left".
            int idEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mID", 0));
            int idEnd = tempStrArg.indexOf("|", idEq);
            if (idEnd == -1) {
                idEnd = tempStrArg.length();
            }
            Unit target = findObject(Integer.parseInt(tempStrArg.substring(idEq + 1, idEnd)), 16);
            
            int xEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@x", 0));
            int targetX = Integer.parseInt(tempStrArg.substring(xEq + 1, tempStrArg.indexOf("|", xEq)));
            
            int yEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@y", 0));
            int targetY = Integer.parseInt(tempStrArg.substring(yEq + 1, tempStrArg.indexOf("|", yEq)));
            
            int dirEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@dir", 0));
            int dirEnd = tempStrArg.indexOf("|", dirEq);
            if (dirEnd == -1) {
                dirEnd = tempStrArg.length();
            }
            String s2 = tempStrArg.substring(dirEq + 1, dirEnd);
            int f1 = -1;
            if (s2.equals("up")) {
                f1 = 0;
            } else if (s2.equals("down")) {
                f1 = 2;
            } else if (s2.equals("left")) {
                f1 = -1;
            } else if (s2.equals("right")) {
                f1 = 1;
            }
            result = new LevelData(22, f1, GameScreen.toPixelX(targetX), GameScreen.toPixelY(targetY), target);
        } else if (eventName.equals("MAP_GOTO_EVENT")) {
            result = new Token(24);
        } else if (eventName.equals("LOST_ITEM_EVENT")) {
            int itemEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@itemID", 0));
            int itemEnd = tempStrArg.indexOf("|", itemEq);
            if (itemEnd == -1) {
                itemEnd = tempStrArg.length();
            }
            result = new LevelData(25, Integer.parseInt(tempStrArg.substring(itemEq + 1, itemEnd)));
        } else if (eventName.equals("LOST_ITEM_ALL_EVENT")) {
            int itemEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@itemID", 0));
            int itemEnd = tempStrArg.indexOf("|", itemEq);
            if (itemEnd == -1) {
                itemEnd = tempStrArg.length();
            }
            result = new LevelData(30, Integer.parseInt(tempStrArg.substring(itemEq + 1, itemEnd)));
        } else if (eventName.equals("ALL_FINISH_TASK_EVENT")) {
            int aEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@a", 0));
            int aEnd = tempStrArg.indexOf("|", aEq);
            if (aEnd == -1) {
                aEnd = tempStrArg.length();
            }
            result = new LevelData(26, Integer.parseInt(tempStrArg.substring(aEq + 1, aEnd)));
        } else if (eventName.equals("LIFE_COME_EVENT")) {
            result = new Token(32);
        } else if (eventName.equals("GAME_WIN_EVENT")) {
            result = new Token(33);
        } else if (eventName.equals("REGAME_INIT_DATA")) {
            result = new Token(58);
        } else if (eventName.equals("GAME_OVER_EVENT")) {
            result = new Token(34);
        } else if (eventName.equals("SEL_EVENT")) {
            // @mid and @t end at "|@". @t is optional: 0, or no @t at all, selects a role, and any
            // other value selects an area. For example,
            // "@mid=3|@t=0|@hint=Go?|@sel=Yes|@sel=No|@ans=1|@ans=2" targets role 3 with options
            // {Yes, No} and answers {1, 2}.
            int midEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@mid", 0));
            int s = Integer.parseInt(tempStrArg.substring(midEq + 1, tempStrArg.indexOf("|@", midEq)));
            
            int type = 0;
            int tIdx = tempStrArg.indexOf("@t", 0);
            if (tIdx != -1) {
                int tEq = tempStrArg.indexOf("=", tIdx);
                type = Integer.parseInt(tempStrArg.substring(tEq + 1, tempStrArg.indexOf("|@", tEq)));
            }
            
            Unit target;
            if (type == 0) {
                target = findObject(s, 16);
            } else {
                target = findObject(s, 50);
            }
            
            int hintEq = tempStrArg.indexOf("=", tempStrArg.indexOf("@hint", 0));
            String hint = tempStrArg.substring(hintEq + 1, tempStrArg.indexOf("|", hintEq));
            
            // Option texts
            int selIdx = tempStrArg.indexOf("@sel", 0);
            Vector vector1 = new Vector();
            int selEq;
            for (; selIdx != -1; selIdx = tempStrArg.indexOf("@sel", selEq)) {
                selEq = tempStrArg.indexOf("=", selIdx);
                int selEnd = tempStrArg.indexOf("|@", selEq);
                if (selEnd == -1) {
                    selEnd = tempStrArg.length();
                }
                vector1.addElement(tempStrArg.substring(selEq + 1, selEnd));
            }
            String[] options = new String[vector1.size()];
            vector1.copyInto(options);
            
            // Answer values
            int ansIdx = tempStrArg.indexOf("@ans", 0);
            Vector vector2 = new Vector();
            int ansEq;
            for (; ansIdx != -1; ansIdx = tempStrArg.indexOf("@ans", ansEq)) {
                ansEq = tempStrArg.indexOf("=", ansIdx);
                int ansEnd = tempStrArg.indexOf("|@", ansEq);
                if (ansEnd == -1) {
                    ansEnd = tempStrArg.length();
                }
                vector2.addElement(tempStrArg.substring(ansEq + 1, ansEnd));
            }
            int[] answerList = new int[vector2.size()];
            int vSize1 = vector2.size();
            for (int i = 0; i < vSize1; i++) {
                answerList[i] = Integer.parseInt((String) vector2.elementAt(i));
            }
            result = new OptionItem(12, hint, options, target, answerList);
        }
        
        return result;
    }
    
    // Bundle event tokens into a group Vector (single token or multi-token array)
    void addEventGroup(Token token, Token[] tokens, Vector groups) {
        Vector group = new Vector();
        if (token != null && tokens == null) {
            group.addElement(token);
        } else {
            for (int i = 0; i < tokens.length; i++) {
                group.addElement(tokens[i]);
            }
        }
        groups.addElement(group);
        group = null;
    }
    
    // Parse all @eid events in a text block and add them as event groups
    void parseEventList(String eventsText, Vector parentVector, Unit sourceObject) {
        // Splits the text at each @eid, so each piece runs from one @eid to just before the next
        // one or to the end. Pieces that parseEvent returns as null are dropped silently.
        int boxStartIdx = eventsText.indexOf("@eid", 0);
        int nextEidIdx = 0;
        String eventText = "";
        Vector tokenList = new Vector();
        while (boxStartIdx != -1) {
            nextEidIdx = eventsText.indexOf("@eid", boxStartIdx + 1);
            if (nextEidIdx == -1) { // last @eid
                eventText = eventsText.substring(boxStartIdx, eventsText.length());
            } else {
                eventText = eventsText.substring(boxStartIdx, nextEidIdx);
            }
            
            Token token = parseEvent(eventText, sourceObject);
            if (token != null) {
                tokenList.addElement(token);
            }
            if (nextEidIdx == -1) {
                break;
            }
            boxStartIdx = eventsText.indexOf("@eid", nextEidIdx);
        }
        
        int tokenCount = tokenList.size();
        boolean needsEffect = false;
        // Events with these ids get a random effect event (62) queued before them
        for (int i = 0; i < tokenCount; i++) {
            Token token = (Token) tokenList.elementAt(i);
            if (token.id == 4 || token.id == 24 || token.id == 28 || token.id == 38 || token.id == 69 || token.id == 90) {
                needsEffect = true;
            }
        }
        
        if (needsEffect) {
            Vector tmp = new Vector();
            tmp.addElement(new LevelData(62, Util.randomInt(GameScreen.random, 4)));
            addEventGroup((Token) tmp.elementAt(0), null, parentVector);
        }
        // Every token from one line goes into a single group, so parentVector grows by at most two
        // groups per call, and by none when no event name was recognised.
        if (tokenCount == 1) {
            addEventGroup((Token) tokenList.elementAt(0), null, parentVector);
        } else if (tokenCount > 1) {
            Token[] tokenArray = new Token[tokenCount];
            tokenList.copyInto(tokenArray);
            addEventGroup(null, tokenArray, parentVector);
            tokenArray = null;
        }
        tokenList = null;
    }
    
    // Build a group Vector from an entry block (@beS..@beE): entry ID, @auto, @atattack, @imgHint, then event groups
    Vector buildEntryVector(String entryText, Unit sourceObject, int entryId) {
        // The vector starts with four strings: the entry id, "1" or "0" for @auto, "1" or "0" for
        // @atattack, and the @imgHint value or "0". Event group Vectors follow. For example, an
        // entry with @beid=4 and @auto but no @atattack or @imgHint starts ["4", "1", "0", "0"].
        int autoIdx = entryText.indexOf("@auto", 0);
        int eidIdx = entryText.indexOf("@eid", 0);
        
        Vector vector = new Vector();
        String tempStr = "";
        // Concatenating onto the starting empty text only yields the decimal form of entryId, such
        // as "4".
        tempStr = tempStr.concat(String.valueOf(String.valueOf(entryId)));
        vector.addElement(tempStr);
        
        if (autoIdx != -1) {
            vector.addElement("1");
        } else {
            vector.addElement("0");
        }
        
        if (entryText.indexOf("@atattack", 0) != -1) {
            vector.addElement("1");
        } else {
            vector.addElement("0");
        }
        
        int hintIdx = entryText.indexOf("@imgHint=", 0);
        if (hintIdx != -1) {
            int hintEnd = entryText.indexOf("\r\n", hintIdx);
            vector.addElement(entryText.substring(entryText.indexOf("=", hintIdx) + 1, hintEnd));
        } else {
            vector.addElement("0");
        }
        
        // Each line starting with @eid becomes one event group
        while (eidIdx != -1) {
            int lineEnd = entryText.indexOf("\r\n", eidIdx);
            parseEventList(entryText.substring(eidIdx, lineEnd), vector, sourceObject);
            eidIdx = entryText.indexOf("@eid", lineEnd);
        }
        
        return vector;
    }
    
    // Parse a MagicSpec from a spawn entry of the form "monsterId&level#@magic=a&b#@attackid=n#@grate=n"
    MagicSpec parseMagicSpec(String data) {
        // Expects "id&level#@magic=a&b#@attackid=n#@grate=n". For example,
        // "12&5#@magic=3&4#@attackid=#@grate=2" gives monster 12, level 5, magic {3, 4}, attack -1
        // and a grate of at most 2. The fields are read in order, each search starting after the
        // previous value, and @grate must be last because it runs to the end.
        MagicSpec magicSpec = new MagicSpec();
        
        int startIdx = data.indexOf("&", 0);
        int f = Integer.parseInt(data.substring(0, startIdx));

        String s3 = data.substring(startIdx + 1, data.length());
        
        // startIdx moves past the '&', so the level is the text between that '&' and the first
        // '#'.
        startIdx++;
        int level = Integer.parseInt(data.substring(startIdx, data.indexOf("#", startIdx)));
        
        int magicEq = data.indexOf("=", data.indexOf("@magic=", startIdx));
        s3 = data.substring(magicEq + 1, data.indexOf("#", magicEq));
        int[] array = null;
        // Magic ids are split on '&' in the same way as in GOTO_FIGHT_EVENT; an empty @magic value
        // leaves magicIds null.
        if (s3 != null && !s3.equals("")) {
            int pos = 0;
            int amp;
            Vector vector1 = new Vector();
            while ((amp = s3.indexOf("&", pos)) != -1) {
                vector1.addElement(s3.substring(pos, amp));
                pos = amp + 1;
            }
            vector1.addElement(s3.substring(pos, s3.length()));
            int vSize1 = vector1.size();
            array = new int[vSize1];
            for (int i = 0; i < vSize1; i++) {
                array[i] = Integer.parseInt((String) vector1.elementAt(i));
            }
        }
        
        int attackEq = data.indexOf("=", data.indexOf("@attackid=", magicEq));
        s3 = data.substring(attackEq + 1, data.indexOf("#", attackEq));
        int attackId;
        // An empty @attackid value gives -1 instead of a parsed number.
        if (s3 != null && !s3.equals("")) {
            attackId = Integer.parseInt(s3);
        } else {
            attackId = -1;
        }
        
        int grate1 = Integer.parseInt(data.substring(data.indexOf("=", data.indexOf("@grate=", attackEq)) + 1, data.length()));
        // A non-zero grate is a cap for a random value
        int infactGrate;
        // A grate of 0 is kept as 0 without drawing a random number, so GameScreen.random is not
        // advanced. Otherwise Util.randomInt(GameScreen.random, 5) is capped at the script value:
        // with a grate of 2, a draw of 4 becomes 2 and a draw of 1 stays 1.
        if (grate1 == 0) {
            infactGrate = 0;
        } else {
            int randomGrate = Util.randomInt(GameScreen.random, 5);
            if (randomGrate > grate1) {
                randomGrate = grate1;
            }
            infactGrate = randomGrate;
        }
        magicSpec.monsterId = f;
        magicSpec.magicIds = array;
        magicSpec.attackId = attackId;
        magicSpec.level = level;
        magicSpec.grate = infactGrate;
        return magicSpec;
    }
    
    // Parse an area definition block (@areaStart..@areaEnd)
    void parseAreaObject(String areaText) {
        // Each value ends at its line's "\r\n". Nothing is built without @id, and a matching
        // noTaskID phase drops the area before its size and position are read.
        int s1EndIndex = 0;
        int objectTypeId = 0;
        int boxID = 0;
        int initX = 0;
        int initY = 0;
        int startIdx = 0;
        int width = 0;
        int height = 0;
        String s1 = "";
        String s2 = "";
        
        startIdx = areaText.indexOf("@objID", 0);
        if (startIdx != -1) {
            s1EndIndex = areaText.indexOf("=", startIdx);
            s1 = areaText.substring(s1EndIndex + 1, areaText.indexOf("\r\n", s1EndIndex));
            objectTypeId = Integer.parseInt(s1);
        }
        
        startIdx = areaText.indexOf("@id", 0);
        if (startIdx != -1) {
            s1EndIndex = areaText.indexOf("=", startIdx);
            s1 = areaText.substring(s1EndIndex + 1, areaText.indexOf("\r\n", s1EndIndex));
            boxID = Integer.parseInt(s1);
            
            startIdx = areaText.indexOf("noTaskID", 0);
            if (startIdx != -1) {
                s1EndIndex = areaText.indexOf("=", startIdx);
                s1 = areaText.substring(s1EndIndex + 1, areaText.indexOf("\r\n", s1EndIndex));
                if (hasPhaseId(Integer.parseInt(s1))) {
                    return;
                }
            }
            
            startIdx = areaText.indexOf("@x", 0);
            if (startIdx != -1) {
                s1EndIndex = areaText.indexOf("=", startIdx);
                s1 = areaText.substring(s1EndIndex + 1, areaText.indexOf("\r\n", s1EndIndex));
                initX = Integer.parseInt(s1);
            }
            
            startIdx = areaText.indexOf("@y", 0);
            if (startIdx != -1) {
                s1EndIndex = areaText.indexOf("=", startIdx);
                s1 = areaText.substring(s1EndIndex + 1, areaText.indexOf("\r\n", s1EndIndex));
                initY = Integer.parseInt(s1);
            }
            
            // @width and @height are in tiles; they are multiplied by TileMap.tileWidth and
            // tileHeight below, so a width of 3 becomes 3 * TileMap.tileWidth pixels.
            startIdx = areaText.indexOf("@width", 0);
            if (startIdx != -1) {
                s1EndIndex = areaText.indexOf("=", startIdx);
                s1 = areaText.substring(s1EndIndex + 1, areaText.indexOf("\r\n", s1EndIndex));
                width = Integer.parseInt(s1);
            }
            
            startIdx = areaText.indexOf("@height", 0);
            if (startIdx != -1) {
                s1EndIndex = areaText.indexOf("=", startIdx);
                s1 = areaText.substring(s1EndIndex + 1, areaText.indexOf("\r\n", s1EndIndex));
                height = Integer.parseInt(s1);
            }
            
            // Direction is passed on as text: "0" up, "2" down, "-1" left, "1" right
            startIdx = areaText.indexOf("@dir", 0);
            if (startIdx != -1) {
                s1EndIndex = areaText.indexOf("=", startIdx);
                s2 = areaText.substring(s1EndIndex + 1, areaText.indexOf("\r\n", s1EndIndex));
                if (s2.equals("up")) {
                    s2 = "0";
                } else if (s2.equals("down")) {
                    s2 = "2";
                } else if (s2.equals("left")) {
                    s2 = "-1";
                } else if (s2.equals("right")) {
                    s2 = "1";
                }
            }
            
            // The type argument 50 matches the type findObject uses to search game.areas, and the
            // new area is appended at the end, so when ids repeat, an earlier area wins lookups.
            Area area = new Area(game, GameScreen.toPixelX(initX),
                GameScreen.toPixelY(initY), (width * TileMap.tileWidth),
                (height * TileMap.tileHeight), objectTypeId, boxID, 50, s2);
            
            game.areas.addElement(area);
                
            area = null;
            s1 = null;
            s2 = null;
        }
    }

    // Parse a sprite definition block (@spriteStart..@spriteEnd) and add it to the sprite actors
    void parseSprite(String spriteText) {
        // Reads @objID, @id, @x and @y the same way parseRole does, but has no walk or direction
        // handling, and nothing is built without @id.
        int s1EndIndex = 0;
        int objectTypeId = 0;
        int boxID = 0;
        int initX = 0;
        int initY = 0;
        int startIdx = 0;
        String s1 = "";
        
        startIdx = spriteText.indexOf("@objID", 0);
        if (startIdx != -1) {
            s1EndIndex = spriteText.indexOf("=", startIdx);
            s1 = spriteText.substring(s1EndIndex + 1, spriteText.indexOf("\r\n", s1EndIndex));
            objectTypeId = Integer.parseInt(s1);
        }
        
        startIdx = spriteText.indexOf("@id", 0);
        if (startIdx != -1) {
            s1EndIndex = spriteText.indexOf("=", startIdx);
            s1 = spriteText.substring(s1EndIndex + 1, spriteText.indexOf("\r\n", s1EndIndex));
            boxID = Integer.parseInt(s1);
            
            startIdx = spriteText.indexOf("@x", 0);
            if (startIdx != -1) {
                s1EndIndex = spriteText.indexOf("=", startIdx);
                s1 = spriteText.substring(s1EndIndex + 1, spriteText.indexOf("\r\n", s1EndIndex));
                initX = Integer.parseInt(s1);
            }
            
            startIdx = spriteText.indexOf("@y", 0);
            if (startIdx != -1) {
                s1EndIndex = spriteText.indexOf("=", startIdx);
                s1 = spriteText.substring(s1EndIndex + 1, spriteText.indexOf("\r\n", s1EndIndex));
                initY = Integer.parseInt(s1);
            }
            
            s1 = null;
            Actor sprite = new Actor(game,
                GameScreen.toPixelX(initX),
                GameScreen.toPixelY(initY),
                0, 
                game.npcSpeed, objectTypeId, boxID, 1);
            
            sprite.facing = 0; // default: up
            
            // The false flag is what this call passes to appendUnit, where parseRole passes true.
            // The returned array replaces game.spriteActors.
            game.spriteActors = game.appendUnit(game.spriteActors, sprite, false);
            sprite = null;
        }
    }
    
    // Check whether a specific box ID has already been opened (stored in rewardLog)
    boolean isBoxOpened(int boxId) {
        // openedBoxIds holds ids as strings, which are parsed on every call, so an entry that is
        // not numeric throws NumberFormatException. The scan stops at the first match.
        int size = game.openedBoxIds.size();
        int index = 0;
        for (int i = 0; i < size; i++) {
            index = Integer.parseInt((String) game.openedBoxIds.elementAt(i));
            if (index == boxId) {
                return true;
            }
        }
        return false;
    }
    
    // Parse a treasure box block (@boxStart..@boxEnd) — creates a Box and adds it to the map
    void parseBox(String boxText) {
        // @boxID, @item, @type, @x and @y are all required, and each must end with "\r\n". An
        // opened box is skipped right after its id is read, before any other field is parsed.
        int eqPos = 0;
        int boxId = 0; // box ID
        int itemId = 0; // item ID
        int type = 0; // box type
        int posX = 0; // tile X coordinate
        int posY = 0; // tile Y coordinate
        String content;
        
        eqPos = boxText.indexOf("=", boxText.indexOf("@boxID", 0));
        content = boxText.substring(eqPos + 1, boxText.indexOf("\r\n", eqPos));
        boxId = Integer.parseInt(content);
        
        if (isBoxOpened(boxId)) { // skip if already opened
            return;
        }
        
        eqPos = boxText.indexOf("=", boxText.indexOf("@item", 0));
        content = boxText.substring(eqPos + 1, boxText.indexOf("\r\n", eqPos));
        itemId = Integer.parseInt(content);
        
        eqPos = boxText.indexOf("=", boxText.indexOf("@type", 0));
        content = boxText.substring(eqPos + 1, boxText.indexOf("\r\n", eqPos));
        type = Integer.parseInt(content);
        
        eqPos = boxText.indexOf("=", boxText.indexOf("@x", 0));
        content = boxText.substring(eqPos + 1, boxText.indexOf("\r\n", eqPos));
        posX = Integer.parseInt(content);
        
        eqPos = boxText.indexOf("=", boxText.indexOf("@y", 0));
        content = boxText.substring(eqPos + 1, boxText.indexOf("\r\n", eqPos));
        posY = Integer.parseInt(content);
        
        // With @level the item is picked at random from @itype
        int startIdx = boxText.indexOf("@level", 0);
        if (startIdx != -1) {
            eqPos = boxText.indexOf("=", startIdx);
            content = boxText.substring(eqPos + 1, boxText.indexOf("\r\n", eqPos));
            int level = Integer.parseInt(content);
            eqPos = boxText.indexOf("=", boxText.indexOf("@itype", 0));
            content = boxText.substring(eqPos + 1, boxText.indexOf("\r\n", eqPos));
            int itype = Integer.parseInt(content);
            itemId = ItemConfig.pickRandomItem(itype, level, GameScreen.random, game);
        }
        
        // Box positions are converted from map units to pixels, and -1 is always passed as the
        // extra value.
        Box box = createEntity(itemId, boxId,
            GameScreen.toPixelX(posX), GameScreen.toPixelY(posY), -1, type);
        game.boxes.addElement(box);
    }
    
    /**
     * A negative itemId creates no item, so the Box is built with a null item; a zero or positive
     * id gets a fresh item from game.createItem.
     */
    Box createEntity(int itemId, int boxId, int x, int y, int extra, int type) {
        ItemConfig item = null;
        if (itemId >= 0) {
            item = game.createItem(itemId);
        }
        return new Box(game, x, y, type, item, extra, boxId);
    }
}
