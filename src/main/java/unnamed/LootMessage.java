/*
 * Holds one battle reward entry and turns it into display text; describe reads either the owning
 * BattleScreen's party units or its item store, depending on kind, and places '|' as a separator
 * inside each string.
 */
package unnamed;

// 战斗奖励的提示消息
public class LootMessage {
	// 在显示时有用
	public byte kind;	// 1:钱 2:经验 3:升级 其他:物品
	public int value;  // kind == 3 时为我方角色的下标; 物品时为道具id
	public int amount; // 金钱、经验或物品的数量

	private final BattleScreen owner;

	public LootMessage(BattleScreen owner, byte kind, int value, int amount) {
		this.owner = owner;
		this.kind = kind;
		this.value = value;
		this.amount = amount;
	}

	public String describe() {
		switch (kind) {
			case 1: return "获得金钱:|" + amount + "两";
			case 2: return "获得经验:|" + amount;
			// Here value indexes the owner's player units, so it must be a valid party slot.
			case 3: return owner.playerUnits[value].stats.getName((byte)0, false)+"|升级了";
			default: {
				GoodsItem item = owner.context.itemStore.getOrAcquire(value, false);
				return "获得物品:|" + item.name + amount + "个";
			}
		}
	}
}
