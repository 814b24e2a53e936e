package device;

/**
 * Type of CApplication.configStore, which the app declares but never fills or reads.
 */
public class ConfigStore {
}
