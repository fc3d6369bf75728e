// Stand-in for the game's script parser: "type id { key = value, child { ... } }" blocks.
package zombie.scripting;

import java.util.ArrayList;
import java.util.List;

public final class ScriptParser {
    private ScriptParser() {
    }

    public static Block parse(String text) {
        Block root = new Block("", "");
        parseInto(root, text, 0);
        return root;
    }

    private static int parseInto(Block block, String text, int position) {
        StringBuilder entry = new StringBuilder();
        while (position < text.length()) {
            char character = text.charAt(position++);
            if (character == '{') {
                String[] header = entry.toString().trim().split("\\s+", 2);
                Block child = new Block(header[0], header.length > 1 ? header[1] : "");
                block.children.add(child);
                entry.setLength(0);
                position = parseInto(child, text, position);
            } else if (character == '}' || character == ',' || character == '\n') {
                if (entry.indexOf("=") >= 0) block.values.add(new Value(entry.toString().trim()));
                entry.setLength(0);
                if (character == '}') return position;
            } else {
                entry.append(character);
            }
        }
        if (entry.indexOf("=") >= 0) block.values.add(new Value(entry.toString().trim()));
        return position;
    }

    public static class Block {
        public final String type;
        public final String id;
        public final List<Block> children = new ArrayList<>();
        public final List<Value> values = new ArrayList<>();

        public Block(String type, String id) {
            this.type = type;
            this.id = id;
        }

        public Value getValue(String key) {
            for (Value value : values) {
                if (value.getKey().equals(key)) return value;
            }
            return null;
        }
    }

    /** One "key = value" entry; string holds the raw text. */
    public static class Value {
        public String string;

        public Value(String string) {
            this.string = string;
        }

        public String getKey() {
            return string.substring(0, string.indexOf('=')).trim();
        }

        public String getValue() {
            return string.substring(string.indexOf('=') + 1);
        }
    }
}
