/*
 * Loads the game once for the class up to the music prompt, then checks the tables read at
 * start-up: raw text reading, item types and details, monster templates and tiers, skill lookups,
 * world points and tile values. The canvas is shared by all tests, which only read from it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the start-up tables that the jobs rest on. */
public class LoadersTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void load() throws Exception {
		canvas = Midp.toMusicPrompt();
	}

	@Test
	public void readTextKeepsTheFirstCharacterAndResolvesBareNames() {
		String help = canvas.readText("help");
		// readText keeps a leading byte-order mark as the first character and accepts a bare name;
		// a path that does not exist gives null.
		assertEquals('\uFEFF', help.charAt(0));
		assertNull(canvas.readText("/maps/1ss"));
	}

	@Test
	public void itemTableTypesAndDetails() {
		// Category 10 holds item 1000, and category 1 is the equippable weapon category.
		ItemType talisman = ItemConfig.itemTypes[10];
		assertEquals("捕缚符", talisman.name);
		assertEquals(10, ItemConfig.getTypeIndex(1000, GameScreen.instance));
		ItemType swords = ItemConfig.itemTypes[1];
		assertTrue(swords.isEquippable && swords.isWeapon);
		BattleItem magic = swords.getDetail(101).magic;
		assertEquals(3, magic.kind);
		assertEquals(10, magic.power);
		assertEquals(30, magic.rate);
		assertEquals(3, magic.turns);
		assertArrayEquals(new int[] { 4, 5 }, ItemConfig.listArmorTypeIds());
		// Item 100 has a table price of 0, so getItemPrice computes one from its attack and forge
		// slots.
		assertEquals("a price of 0 is computed", 5 * 40 + 2 * 3 * 40, ItemConfig.getItemPrice(100, GameScreen.instance));
	}

	@Test
	public void monsterTableStatsDropsAndTiers() {
		MonsterTemplate fox = MonsterUnit.monsterTemplates[0];
		assertEquals("小火狐", fox.name);
		assertEquals(1, fox.race);
		assertArrayEquals(new int[] { 6, 40 }, fox.dropTable[0]);
		assertEquals(0, MonsterUnit.getTier(0, GameScreen.instance));
		assertEquals(1, MonsterUnit.getTier(1, GameScreen.instance));
		// Tier lookups by monster index give 0 and 1 for the first two templates.
		assertNotNull(MonsterImageTable.findMonsterImage(3));
	}

	@Test
	public void skillTableLookups() {
		CreditsScreen skills = new CreditsScreen(GameScreen.instance);
		assertEquals("火球术", skills.getTitle(1));
		assertEquals(0, skills.getTarget(1));
		assertEquals(2, skills.getTarget(2));
		assertEquals(26, skills.getKind(26));
		assertEquals(10, skills.getEnergyCost(1));
		assertEquals(3, skills.getTurns(4));
		assertEquals("fire", skills.getLabel(1));
	}

	@Test
	public void worldPointsAndTileValues() {
		WorldPoint cave = WorldMapView.points[2];
		assertEquals("幽暗山洞", cave.name);
		assertEquals(3, cave.mapId);
		assertEquals(0, cave.direction);
		assertEquals(2, WorldMapView.points[0].direction);
		// The first map file loads directly into a TileMap of 20 columns, and getTileValue turns
		// raw layer cells into the values compared.
		TileMap map = new TileMap(GameScreen.instance, "/maps/1.map", false);
		assertEquals(20, map.columns);
		assertEquals(1, map.getTileValue(map.tileLayers[0][0][0]));
		assertEquals(0, map.getTileValue(map.tileLayers[0][5][5]));
	}
}
