// Stand-in for the Parrot ARSDK's ARMavlinkFileParser: reads a QGroundControl "QGC WPL" mission file,
// one item a line: index, current, frame, command, param1..4, x, y, z, autocontinue.
package com.parrot.arsdk.armavlink;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ARMavlinkFileParser {

    public ARMavlinkMissionItemList parseFile(String filePath) throws ARMavlinkException {
        ARMavlinkMissionItemList list = new ARMavlinkMissionItemList();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith("QGC WPL")) {
                throw new ARMavlinkException("not a QGC WPL file: " + filePath);
            }
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 12) {
                    throw new ARMavlinkException("bad mission item: " + line);
                }
                // Only columns 8 and 9 (x and y) are kept; the SDK's mission item also carries the
                // command, frame, params and z, which are skipped here.
                list.mItems.add(new ARMavlinkMissionItem(
                        Float.parseFloat(fields[8]), Float.parseFloat(fields[9])));
            }
        } catch (IOException | NumberFormatException e) {
            throw new ARMavlinkException(e.toString());
        }
        return list;
    }
}
