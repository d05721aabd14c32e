/**
 * Loads monster image records from /option/monsterimg.txt into a static table that maps image ids
 * to file paths. It also derives display and stat data for a monster from its template index.
 * Instance methods read MonsterUnit.monsterTemplates. getMonsterSprite resolves a template's image
 * id through findMonsterImage and caches one Animation on the record. getMonsterTier and
 * getGrowthTable both work on a copy of the template's stats taken from getMonsterStats.
 * loadMonsterImages must run before any lookup.
 */
public class MonsterImageTable {
	GameScreen game;
	static KeyValue[] monsterImages;

	public MonsterImageTable(GameScreen game) {
		this.game = game;
	}

	static void loadMonsterImages(GameCanvas g) {
		String cntext = g.readText("/option/monsterimg.txt");

		int i = 0;
		String keyCount = "@count";
		// The header "@count=N\r\n" gives the number of records.
		int count = cntext.indexOf("=", cntext.indexOf(keyCount, i));
		int cv = Integer.parseInt(cntext.substring(count + 1, cntext.indexOf("\r\n", count)));

		monsterImages = new KeyValue[cv];

		for (int t = 0; t < monsterImages.length; t++) {
			String keyMonsterImg = "@monsterimg";
			String keyId = "@id=";
			// Each record holds "@id=N|" followed by "|@src=", whose path runs to the line end.
			// count advances to the src, so the next search finds the following record.
			int index = cntext.indexOf("=", cntext.indexOf(keyId, cntext.indexOf(keyMonsterImg, count)));
			int imageIdv = Integer.parseInt(cntext.substring(index + 1, cntext.indexOf("|", index)));
			String keySrc = "|@src=";
			index = cntext.indexOf("=", cntext.indexOf(keySrc, index));
			count = index;
			String src = cntext.substring(index + 1, cntext.indexOf("\r\n", index));
			KeyValue imgImageRefer = new KeyValue();
			imgImageRefer.imageId = imageIdv;
			imgImageRefer.path = src;
			monsterImages[t] = imgImageRefer;
		}
	}

	/**
	 * Linear scan that returns the first record with this image id, or null when none matches.
	 */
	static KeyValue findMonsterImage(int imgId) {
		for (int i = 0; i < monsterImages.length; i++) {
			if (monsterImages[i].imageId == imgId) {
				return monsterImages[i];
			}
		}
		return null;
	}

	Animation getMonsterSprite(int id) {
		MonsterTemplate temp = MonsterUnit.monsterTemplates[id];

		KeyValue imgImage = findMonsterImage(temp.imageId);
		// The Animation is built on first request and stored on the shared record, so monsters
		// using the same image share one instance.
		if (imgImage.target == null) {
			imgImage.target = new Animation(imgImage.path);
		}
		return imgImage.target;
	}

	int[] getMonsterStats(int id) {
		MonsterTemplate temp = null;
		temp = MonsterUnit.monsterTemplates[id];
		// Copies the stats, so callers can change the array without touching the template.
		int[] abilities = new int[temp.stats.length];
		for (int i = 0; i < abilities.length; i++) {
			abilities[i] = MonsterUnit.monsterTemplates[id].stats[i];
		}
		temp = null;
		return abilities;
	}

	int getMonsterTier(int id) {
		int[] abilities = getMonsterStats(id);

		int counstV = 0;
		// Takes the highest stat from index 2 onward, ignoring the first two and starting from 0.
		// Below 60 is tier 0, 60 to 79 is tier 1, 80 to 94 is tier 2, and 95 or more is tier 3. A
		// peak of 85 gives tier 2.
		for (int i = 2; i < abilities.length; i++) {
			if (abilities[i] > counstV) {
				counstV = abilities[i];
			}
		}
		int level = 0;
		if (counstV >= 0 && counstV < 60) {
			level = 0;
		}
		else if (counstV >= 60 && counstV < 80) {
			level = 1;
		}
		else if (counstV >= 80 && counstV < 95) {
			level = 2;
		}
		else {
			level = 3;
		}

		return level;
	}

	int[][] getGrowthTable(int id) {
		// Row k holds the {low, high} range for stat k.
		int[][] ranges = new int[8][2];
		int[] abilities = getMonsterStats(id);

		int min = 50, max = 0;
		int countVI = abilities[0];
		int dev = 0;
		// Each low bound is a quarter of the stat, raised to a per-stat floor. Each high bound is
		// the stat shifted by a per-stat offset and clamped to 20..80. For stat0 = 100, low is
		// max(25, 20) = 25 and high is 20 + 40 = 60.
		dev = countVI / 4;
		min = dev < 20 ? 20 : dev;
		min = min > 5 ? min : 5;
		ranges[0][0] = min;
		max = 20 + (countVI - 60);
		max = max < 20 ? 20 : max;
		max = max > 80 ? 80 : max;
		ranges[0][1] = max;

		// For stat1 = 40, low is max(10, 10) = 10, and high is 10 + 0 = 10, which is raised to 20.
		countVI = abilities[1];
		dev = countVI / 4;
		min = dev > 10 ? dev : 10;
		ranges[1][0] = min;
		max = 10 + (countVI - 40);
		max = max < 20 ? 20 : max;
		max = max > 80 ? 80 : max;
		ranges[1][1] = max;

		countVI = abilities[2];
		dev = countVI / 4;
		min = dev > 20 ? dev : 20;
		ranges[2][0] = min;
		max = 20 + (countVI - 25);
		max = max < 20 ? 20 : max;
		max = max > 80 ? 80 : max;
		ranges[2][1] = max;

		countVI = abilities[3];
		dev = countVI / 4;
		min = dev > 15 ? dev : 15;
		ranges[3][0] = min;
		max = 20 + (countVI - 25);
		max = max < 20 ? 20 : max;
		max = max > 80 ? 80 : max;
		ranges[3][1] = max;

		countVI = abilities[4];
		dev = countVI / 4;
		min = dev > 10 ? dev : 10;
		ranges[4][0] = min;
		max = 20 + (countVI - 10);
		max = max < 20 ? 20 : max;
		max = max > 80 ? 80 : max;
		ranges[4][1] = max;

		countVI = abilities[5];
		dev = countVI / 4;
		min = dev > 10 ? dev : 10;
		min = dev < 10 ? 10 : dev;
		ranges[5][0] = min;
		max = 20 + (countVI - 10);
		max = max < 20 ? 20 : max;
		max = max > 80 ? 80 : max;
		ranges[5][1] = max;

		countVI = abilities[6];
		dev = countVI / 4;
		min = dev > 8 ? dev : 8;
		min = dev < 8 ? 8 : dev;
		ranges[6][0] = min;
		max = 20 + (countVI - 10);
		max = max < 20 ? 20 : max;
		max = max > 80 ? 80 : max;
		ranges[6][1] = max;

		countVI = abilities[7];
		dev = countVI / 4;
		min = dev > 10 ? dev : 10;
		ranges[7][0] = min;
		max = 20 + (countVI - 10);
		max = max < 20 ? 20 : max;
		max = max > 80 ? 80 : max;
		ranges[7][1] = max;

		return ranges;
	}
}
