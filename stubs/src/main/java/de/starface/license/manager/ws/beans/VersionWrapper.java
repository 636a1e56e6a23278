// Stand-in for the PBX core: a release version split into major, minor, micro and build numbers.
package de.starface.license.manager.ws.beans;

/**
 * The numbers are the runs of digits in the version text, in order; missing ones are 0. For
 * example "8.1.2-14" gives 8, 1, 2, 14.
 */
public class VersionWrapper {

    private final int[] numbers = new int[4];

    public VersionWrapper(String version) {
        String[] parts = version.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        for (int i = 0; i < numbers.length && i < parts.length; i++) {
            if (!parts[i].isEmpty()) {
                numbers[i] = Integer.parseInt(parts[i]);
            }
        }
    }

    public int getMajorVersion() {
        return numbers[0];
    }

    public int getMinorVersion() {
        return numbers[1];
    }

    public int getMicroVersion() {
        return numbers[2];
    }

    public int getBuildVersion() {
        return numbers[3];
    }

    @Override
    public String toString() {
        return numbers[0] + "." + numbers[1] + "." + numbers[2] + "." + numbers[3];
    }
}
