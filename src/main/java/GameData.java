/**
 * Fixed game data.
 */
public final class GameData {

	/** Splash images, loaded as /<name>.png; the splash shows 1 then 2 */
	public static final String names[] = {
	"splash0", "splash1", "splash2"
	};

	/**
	 * Where overlays 4, 5 and 6 of each level's picture sheet sit, from the top-left of the 2x2
	 * picture: one x,y pair per overlay, six values per level.
	 */
	public static final int offsets[] = {
	30, 40, 130, 120, 60, 220,
	120, 30, 40, 140, 140, 230,
	70, 60, 20, 190, 150, 160
	};
}
