// Stand-in for ML Kit's Text result: only the members OcrEngine calls. It is built from
// tesseract's TSV output: blocks, their lines with boxes in the bitmap's pixels, and the words.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Text {
    public static class TextBlock {
        private final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final Rect boundingBox;
        private final StringBuilder text = new StringBuilder();

        Line(Rect boundingBox) {
            this.boundingBox = boundingBox;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }

    private final List<TextBlock> blocks = new ArrayList<>();
    private final String text;

    // TSV columns: level page block paragraph line word left top width height confidence text;
    // level 4 rows are lines, level 5 rows their words
    Text(String tsv) {
        Map<String, TextBlock> blocksById = new LinkedHashMap<>();
        Map<String, Line> linesById = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("[45]")) continue;
            String lineId = c[2] + "." + c[3] + "." + c[4];
            if (c[0].equals("4")) {
                int left = Integer.parseInt(c[6]);
                int top = Integer.parseInt(c[7]);
                Line line = new Line(new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9])));
                linesById.put(lineId, line);
                blocksById.computeIfAbsent(c[2], id -> new TextBlock()).lines.add(line);
            } else if (!c[11].trim().isEmpty() && linesById.containsKey(lineId)) {
                StringBuilder lineText = linesById.get(lineId).text;
                lineText.append(lineText.length() > 0 ? " " : "").append(c[11].trim());
            }
        }
        List<String> lineTexts = new ArrayList<>();
        for (TextBlock block : blocksById.values()) {
            block.lines.removeIf(line -> line.text.length() == 0);
            if (block.lines.isEmpty()) continue;
            blocks.add(block);
            for (Line line : block.lines) lineTexts.add(line.text.toString());
        }
        text = String.join("\n", lineTexts);
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }
}
