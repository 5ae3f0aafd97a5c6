/*
 * Builds an 800-pixel-wide SVG bar chart of 7-day PAI values as one string, with one bar per entry
 * for the first numDays entries. A first pass finds the largest pai_7_day to size the chart
 * height. A second pass draws the bars from right to left, colours them by threshold and labels
 * them when there are 7 or fewer. A red line marks the level 100 pixels above the bottom edge.
 */
package org.cydarel.paicalculator;

import java.util.List;
import java.util.Map;

public class SVGChartGenerator {
    public String generateSVG(List<Map<String, String>> values, int numDays) {
        // Find max PAI value for scaling
        int maxPai = 0;
        // Only indices below both numDays and the list size are read; a missing or non-numeric
        // pai_7_day throws NumberFormatException.
        for (int i = 0; i < numDays && i < values.size(); i++) {
            Map<String, String> data = values.get(i);
            int pai7Day = Integer.parseInt(data.get("pai_7_day"));
            if (pai7Day > maxPai) maxPai = pai7Day;
        }
        maxPai = Math.max(maxPai, 1);

        // Example: 7 days with a peak of 250 give 114 + 250 = 364 pixels, while a peak of 150
        // gives 264, which is raised to 300. A numDays of zero makes the division throw.
        int svgHeight = Math.max(300, (800 / numDays) + maxPai);

        StringBuilder svgBuilder = new StringBuilder();
        svgBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        svgBuilder.append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"\n");
        svgBuilder.append("    width=\"800\" height=\"" + svgHeight + "\" viewBox=\"0 0 800 " + svgHeight + "\" style=\"background-color:white;\">\n");
        svgBuilder.append("<g>\n");

        int space = 800 / numDays;

        for (int i = 0; i < numDays && i < values.size(); i++) {
            Map<String, String> data = values.get(i);
            int pai7Day = Integer.parseInt(data.get("pai_7_day"));
            int paiDay = Integer.parseInt(data.get("pai_day"));

            // Index 0 is the rightmost bar: with space 114, index 0 gives x 686 and index 6 gives
            // x 2.
            int x = 800 - ((i + 1) * space);
            // Each PAI point is one pixel of bar height measured up from the bottom edge, and a
            // negative value gives a zero-height bar.
            int y = Math.max(svgHeight - pai7Day, 0);
            int height = Math.max(pai7Day, 0);

            String barColor;
            // Values below 50 are red, 50 to 99 blue, and 100 or more green.
            if (pai7Day < 50) barColor = "red";
            else if (pai7Day < 100) barColor = "blue";
            else barColor = "green";

            svgBuilder.append(String.format("<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" style=\"fill:%s;\" />\n",
                    x, y, space, height, barColor));

            // Labels are drawn only when there are 7 or fewer bars, with a font size of half the
            // bar width, in black above the bar on the white background.
            if (numDays <= 7) {
                int fontSize = space / 2;
                int textX = x + (space / 2);
                int textY = y - 12;
                svgBuilder.append(String.format("<text x=\"%d\" y=\"%d\" font-family=\"Arial\" font-size=\"%d\" fill=\"black\" text-anchor=\"middle\">%d</text>\n",
                        textX, textY - fontSize - 5, fontSize, pai7Day));
                // A positive daily value gets an explicit plus sign; the 7-day value sits fontSize
                // + 5 pixels above it.
                svgBuilder.append(String.format("<text x=\"%d\" y=\"%d\" font-family=\"Arial\" font-size=\"%d\" fill=\"black\" text-anchor=\"middle\">%s</text>\n",
                        textX, textY, fontSize, paiDay > 0 ? ("+" + paiDay) : String.valueOf(paiDay)));
            }
        }

        // Target line
        svgBuilder.append("<line x1=\"0\" y1=\"" + (svgHeight - 100) + "\" x2=\"800\" y2=\"" + (svgHeight - 100)
                + "\" stroke=\"red\" stroke-width=\"2\" />\n");

        svgBuilder.append("</g>\n");
        // The axis label is rotated -90 degrees about (10, svgHeight/2) so it reads upward along
        // the left edge.
        svgBuilder.append("<text x=\"10\" y=\"" + (svgHeight / 2) + "\" font-family=\"Arial\" font-size=\"16\" fill=\"black\" text-anchor=\"middle\" transform=\"rotate(-90, 10, " + (svgHeight / 2) + ")\">PAI</text>\n");
        svgBuilder.append("</svg>");

        return svgBuilder.toString();
    }
}
