package fuck_you;

/**
 * Marker type of the last parameter of PageCursor's package constructor.
 */
final class AccessTag {
}
