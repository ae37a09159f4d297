/*
 * Nine constants: NONE, then NOD and JUMP in four directions each.
 */
package info.wellavan.launcher7.tiles;

public enum NodTypes {
	NONE,
	NOD_LEFT,
	NOD_RIGHT,
	NOD_UP,
	NOD_DOWN,
	JUMP_LEFT,
	JUMP_RIGHT,
	JUMP_UP,
	JUMP_DOWN
}
