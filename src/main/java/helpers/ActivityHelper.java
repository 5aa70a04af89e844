package helpers;

/**
 * Made by PrimaryRefreshService when it starts; it keeps nothing.
 */
public class ActivityHelper {
}
