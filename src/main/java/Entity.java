/** A thing on the track that the player's weapons can aim at: a car or a Unit. */
public interface Entity {
}
