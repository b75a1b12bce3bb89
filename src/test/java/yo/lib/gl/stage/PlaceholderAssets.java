/*
 * Builds flat-colour PNG images and FlatBuffers tables for the landscape assets and writes them
 * under an assets directory. Named rectangles (Region) are collected into a list, either directly
 * or through a Shelf that packs them into rows. png paints each rectangle in its colour, while
 * atlasTable, treeTable and skeletonTable encode those regions, Node trees and armature specs as
 * tables. The art builders fill the caller's region list as they return a tree, so the list is
 * complete before writeAtlas or writeTree writes both files. main writes every asset, creating
 * directories as it goes.
 */
package yo.lib.gl.stage;

import com.google.flatbuffers.FlatBufferBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Plain stand-ins for the landscape art the scene loads from the assets: texture atlases (a png
 * and its table of named regions), sprite trees (a png and its tree of named symbols), single
 * textures and silent sounds. Shapes are flat colour blocks in the places and sizes the code
 * expects, so every landscape loads and lays out. Run main with the assets directory to write them
 * (src/main/assets); the builders also serve tests.
 */
public final class PlaceholderAssets {
    /**
     * main writes a tree for each native directory and each of these seasons. season() picks the
     * ground colour by name, and "summer" falls through to GROUND.
     */
    public static final String[] SEASONS = {"winter", "spring", "summer", "autumn", "naked"};
    /**
     * Ten directories times five seasons give fifty season trees. Only "town", "station" and
     * "airport" get parts beyond the base layout.
     */
    public static final String[] NATIVE_DIRS = {"village", "village2", "town", "station", "airport", "americana", "oriental", "valley", "seaside", "sky"};
    /**
     * main writes the horse and cow atlases once under each density, with the same content each
     * time.
     */
    static final String[] DENSITIES = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
    /**
     * Eleven tracks of two frames each make 22 regions per animal atlas.
     */
    static final String[] HORSE_TRACKS = {"walk", "walk_head_down", "turn", "head_down", "graze_left", "start_walk_left",
            "start_walk_right", "start_walk_head_down_left", "start_walk_head_down_right", "stop", "stop_head_down"};

    /** A named rectangle of an atlas or a sprite tree's texture. */
    public static final class Region {
        /**
         * The name is the key written into the tables; png ignores it.
         */
        final String name;
        /**
         * These are pixel coordinates in the image: png fills this rectangle, and the tables store
         * the four numbers as decimal strings.
         */
        final int x, y, w, h;
        final Color color;

        public Region(String name, int x, int y, int w, int h, Color color) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.color = color;
        }
    }

    /** A node of a sprite tree: a region (a sprite) or a container of nodes, placed at x, y. */
    public static final class Node {
        final String name;
        /**
         * Null for a container: node() then writes no region table for it.
         */
        final Region region;
        /**
         * The node's place relative to its parent, written as a props table of the two floats plus
         * "1", "1".
         */
        final float x, y;
        /**
         * The list stays mutable, so builders such as townHouses and airfield append children
         * after the node is constructed.
         */
        final List<Node> children = new ArrayList<>();

        public Node(String name, Region region, float x, float y, Node... children) {
            this.name = name;
            this.region = region;
            this.x = x;
            this.y = y;
            // The nodes themselves aren't copied. A node passed to several parents (as man() does
            // with its hand skins) is written again under each of them.
            for (Node child : children) {
                this.children.add(child);
            }
        }
    }

    private PlaceholderAssets() {
    }

    // --- tables

    /** A texture atlas table: each item holds key x, value y, prefix width, suffix height, name. */
    public static byte[] atlasTable(List<Region> regions) {
        // Each item's strings are created before startObject, because a FlatBufferBuilder can't
        // build a string while an object is open. For the sky's "plane" at 256,320, sized 32 by
        // 12, the item holds "256", "320", "plane", "32" and "12".
        FlatBufferBuilder b = new FlatBufferBuilder();
        int[] items = new int[regions.size()];
        for (int i = 0; i < items.length; i++) {
            Region r = regions.get(i);
            int key = b.createString(String.valueOf(r.x));
            int value = b.createString(String.valueOf(r.y));
            int name = b.createString(r.name);
            int prefix = b.createString(String.valueOf(r.w));
            int suffix = b.createString(String.valueOf(r.h));
            // The table is declared with seven slots, and slots 0 to 4 are filled.
            b.startObject(7);
            b.addOffset(0, key, 0);
            b.addOffset(1, value, 0);
            b.addOffset(2, name, 0);
            b.addOffset(3, prefix, 0);
            b.addOffset(4, suffix, 0);
            items[i] = b.endObject();
        }
        // The vector keeps the order of the regions list.
        int vector = b.createVectorOfTables(items);
        // The root table's only field is slot 3, the item vector; finish makes it the buffer's
        // root.
        b.startObject(4);
        b.addOffset(3, vector, 0);
        b.finish(b.endObject());
        // sizedByteArray copies the finished bytes, from the builder's data start to the end, into
        // a new array.
        return b.sizedByteArray();
    }

    /**
     * A sprite tree table: a dob's name (slot 2), children (8), region (9) and transform (10). Equal strings, regions
     * and transforms are written once and shared.
     */
    public static byte[] treeTable(Node root) {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // A new map per call means deduplication works within one buffer only: equal names, region
        // tables and placements anywhere in the tree are written once.
        b.finish(node(b, root, new java.util.HashMap<>()));
        return b.sizedByteArray();
    }

    private static int node(FlatBufferBuilder b, Node n, java.util.Map<String, Integer> shared) {
        // Children are serialized first, because the builder can't nest objects and the parent's
        // children vector needs their finished offsets.
        int[] kids = new int[n.children.size()];
        for (int i = 0; i < kids.length; i++) {
            kids[i] = node(b, n.children.get(i), shared);
        }
        int name = string(b, n.name, shared);
        // The region's four numbers become one shared props table; for "house" (300,0,80,60) the
        // key is "{300,0,80,60". A container gets 0, and addOffset then leaves slot 9 out.
        int meta = n.region == null ? 0 : props(b, shared, String.valueOf(n.region.x), String.valueOf(n.region.y),
                String.valueOf(n.region.w), String.valueOf(n.region.h));
        // The key uses float text: a node at 0,600 gives "[0.0,600.0". Every node at the same
        // place reuses one single-entry vector holding the props table (x, y, "1", "1").
        String at = "[" + n.x + "," + n.y;
        Integer entry = shared.get(at);
        if (entry == null) {
            entry = b.createVectorOfTables(new int[]{props(b, shared, String.valueOf(n.x), String.valueOf(n.y), "1", "1")});
            shared.put(at, entry);
        }
        // A leaf gets 0, so slot 8 is left out of its table.
        int children = kids.length == 0 ? 0 : b.createVectorOfTables(kids);
        // The table has twelve slots, and only slots 2, 8, 9 and 10 are set.
        b.startObject(12);
        b.addOffset(2, name, 0);
        b.addOffset(8, children, 0);
        b.addOffset(9, meta, 0);
        b.addOffset(10, entry, 0);
        return b.endObject();
    }

    private static int string(FlatBufferBuilder b, String value, java.util.Map<String, Integer> shared) {
        // The leading quote keeps string keys apart from the "{" props keys and "[" placement keys
        // in the same map; "ground" is stored as "'ground".
        Integer offset = shared.get("'" + value);
        if (offset == null) {
            offset = b.createString(value);
            shared.put("'" + value, offset);
        }
        return offset;
    }

    /**
     * Only the first four values are written, into slots 0 to 3. Their strings are created before
     * startObject opens the table.
     */
    private static int props(FlatBufferBuilder b, java.util.Map<String, Integer> shared, String... values) {
        String key = "{" + String.join(",", values);
        Integer table = shared.get(key);
        if (table != null) {
            return table;
        }
        int[] offsets = new int[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = string(b, values[i], shared);
        }
        b.startObject(4);
        for (int i = 0; i < 4; i++) {
            b.addOffset(i, offsets[i], 0);
        }
        table = b.endObject();
        shared.put(key, table);
        return table;
    }

    public static ByteBuffer buffer(byte[] bytes) {
        // ByteBuffer.wrap doesn't copy: the buffer reads and writes the given array.
        return ByteBuffer.wrap(bytes);
    }

    // --- images and sounds

    public static byte[] png(int width, int height, List<Region> regions) throws IOException {
        // An ARGB image starts fully transparent, so pixels no region covers stay clear. Later
        // regions paint over earlier ones where they overlap, and Graphics2D clips anything
        // outside the image.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (Region r : regions) {
            g.setColor(r.color);
            g.fillRect(r.x, r.y, r.w, r.h);
        }
        // The graphics context is released before the image is encoded.
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** One MPEG-1 layer III frame of silence (128 kbit/s, 44.1 kHz). */
    public static byte[] silentMp3() {
        // Only the first four bytes are set; the other 413 stay zero.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        return frame;
    }

    // --- the scene's art

    static final Color WHITE = new Color(255, 255, 255, 220);
    static final Color GREY = new Color(200, 200, 200, 200);
    static final Color GROUND = new Color(96, 128, 64, 255);
    static final Color TREE = new Color(48, 96, 48, 255);
    static final Color HOUSE = new Color(150, 100, 70, 255);
    static final Color DARK = new Color(60, 60, 60, 255);

    /** The sky's atlas: sun, moon phases, clouds, a plane. */
    public static List<Region> skyRegions() {
        // The regions fill a 512 by 512 atlas: two 128 squares on top, then the moon back, then
        // two rows of phases starting at y 128.
        List<Region> r = new ArrayList<>();
        r.add(new Region("glow", 0, 0, 128, 128, new Color(255, 250, 220, 120)));
        r.add(new Region("crown", 128, 0, 128, 128, new Color(255, 240, 180, 160)));
        r.add(new Region("moon_back", 256, 0, 64, 64, WHITE));
        for (int i = 0; i < 16; i++) {
            // Eight phases go to a row. For i = 9 the name is "moon_phase_09" and the place is x =
            // (9 % 8) * 64 = 64, y = 128 + 64 = 192.
            r.add(new Region(String.format("moon_phase_%02d", i), (i % 8) * 64, 128 + (i / 8) * 64, 64, 64, WHITE));
        }
        for (int i = 1; i <= 4; i++) {
            // cloud1 to cloud4 sit at x 0, 128, 256 and 384 on row y 256.
            r.add(new Region("cloud" + i, (i - 1) * 128, 256, 128, 64, WHITE));
        }
        r.add(new Region("amelie1", 0, 320, 128, 64, WHITE));
        r.add(new Region("amelie2", 128, 320, 128, 64, WHITE));
        r.add(new Region("plane", 256, 320, 32, 12, DARK));
        return r;
    }

    /** Lightning bolts: lightening_01 to lightening_04. */
    public static List<Region> lighteningRegions() {
        List<Region> r = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            // The bolts sit at x 0, 64, 128 and 192, each 16 wide and 256 tall, the full height of
            // main's 256 atlas.
            r.add(new Region(String.format("lightening_%02d", i), (i - 1) * 64, 0, 16, 256, WHITE));
        }
        return r;
    }

    /** Art shared by the landscapes: eggs, hearts, ghosts, pumpkins, smoke puffs, birds. */
    public static List<Region> shareRegions() {
        List<Region> r = new ArrayList<>();
        r.add(new Region("egg", 0, 0, 12, 16, new Color(240, 200, 120)));
        r.add(new Region("heart", 16, 0, 16, 16, new Color(220, 40, 60)));
        r.add(new Region("ghost", 32, 0, 24, 32, WHITE));
        r.add(new Region("pumpkin", 64, 0, 32, 28, new Color(240, 130, 20)));
        r.add(new Region("pumpkinGlow", 96, 0, 48, 48, new Color(255, 200, 60, 120)));
        for (int i = 1; i <= 3; i++) {
            // Puff1 to Puff3 sit at x 144, 176 and 208.
            r.add(new Region("Puff" + i, 144 + (i - 1) * 32, 0, 32, 32, GREY));
        }
        for (int i = 1; i <= 4; i++) {
            // The crow frames sit at x 0 to 48 and the seagull frames at x 64 to 112, both on row
            // y 64.
            r.add(new Region("crow/" + i, (i - 1) * 16, 64, 16, 8, DARK));
            r.add(new Region("seagull/" + i, 64 + (i - 1) * 16, 64, 16, 8, WHITE));
        }
        return r;
    }

    /** A horse's or cow's frames: each track of two frames, "track/1" and "track/2". */
    public static List<Region> animalRegions(Color color) {
        List<Region> r = new ArrayList<>();
        int i = 0;
        for (String track : HORSE_TRACKS) {
            for (int f = 1; f <= 2; f++) {
                // The index i runs across all tracks, eight cells of 64 by 48 to a row, and each
                // 60 by 44 frame leaves a 4-pixel gap. For start_walk_left/1, i = 10 gives x 128,
                // y 48. The last frame (i = 21) sits at 320, 96.
                r.add(new Region(track + "/" + f, (i % 8) * 64, (i / 8) * 48, 60, 44, color));
                i++;
            }
        }
        return r;
    }

    /** Aircraft symbols: the airplane and the balloon with its parts. */
    public static Node aircrafts(List<Region> regions) {
        // add puts each region in the caller's list and returns it, so the nodes point at the same
        // rectangles png will paint.
        Region plane = add(regions, new Region("airplane", 0, 0, 64, 16, DARK));
        Region envelope = add(regions, new Region("envelope", 64, 0, 48, 60, new Color(200, 60, 60)));
        Region fire = add(regions, new Region("fire", 112, 0, 8, 12, new Color(255, 160, 40)));
        Region basket = add(regions, new Region("basket", 120, 0, 12, 10, HOUSE));
        // "color" and "sign_mc" have no region. Three fire nodes share one region and one place,
        // so they share one region table and one placement vector.
        return new Node("root", null, 0, 0,
                new Node("AirplaneMc", null, 0, 0, new Node("body_mc", plane, -32, -8), new Node("color", null, 0, 0)),
                new Node("YoBalloon", null, 0, 0,
                        new Node("body_mc", envelope, -24, -70),
                        new Node("sign_mc", null, 0, 0),
                        new Node("fire_mc", fire, -4, -12),
                        new Node("fireGlow_mc", fire, -4, -12),
                        new Node("fireFlash_mc", fire, -4, -12),
                        new Node("basket_mc", basket, -6, -10)));
    }

    /**
     * A native landscape's season: its 1000 by 1000 drawing with the ground below the horizon at
     * 600 and the containers the landscape's parts look for.
     */
    public static Node season(String dir, String season, List<Region> regions) {
        // The colour is chosen by season name; "summer" and any other name get GROUND.
        Color ground = "winter".equals(season) ? new Color(235, 240, 245) : "spring".equals(season) ? new Color(150, 210, 110)
                : "autumn".equals(season) ? new Color(190, 120, 50) : "naked".equals(season) ? new Color(120, 100, 80) : GROUND;
        // The three base regions lie side by side on row 0: ground 0 to 250, tree 250 to 290,
        // house 300 to 380.
        Region groundRegion = add(regions, new Region("ground", 0, 0, 250, 100, ground));
        Region tree = add(regions, new Region("tree", 250, 0, 40, 100, TREE));
        Region house = add(regions, new Region("house", 300, 0, 80, 60, HOUSE));
        // Four 250-wide tiles at x 0, 250, 500 and 750, all on y 600, cover the 1000-wide drawing
        // with one region.
        Node groundNode = new Node("ground_mc", null, 0, 0,
                new Node("ground", groundRegion, 0, 600), new Node("ground2", groundRegion, 250, 600),
                new Node("ground3", groundRegion, 500, 600), new Node("ground4", groundRegion, 750, 600));
        Node trees = new Node("trees_mc", null, 0, 0, new Node("tree1", tree, 120, 520), new Node("tree2", tree, 820, 510));
        // The house container stands at 430,560, and its body sits at the container's origin.
        Node houseNode = new Node("house_mc", null, 430, 560, new Node("body", house, 0, 0));
        // The root children come in this order: fence, ground, decor, single-tree container,
        // house, trees, garland. The empty containers carry no region.
        Node root = new Node("root", null, 0, 0,
                new Node("distantFence_mc", null, 0, 0),
                groundNode,
                new Node("decor_mc", null, 0, 0),
                new Node("singleTreeContainer_mc", null, 0, 0),
                houseNode,
                trees,
                new Node("garland_mc", null, 0, 0));
        // Only these three directories get extra parts; every other directory keeps the base tree.
        if ("town".equals(dir)) {
            townHouses(root, house, regions);
        }
        if ("station".equals(dir)) {
            stationHouses(root, house, regions);
        }
        if ("airport".equals(dir)) {
            // the airport's ground part tints one sprite, its content
            groundNode.children.add(new Node("content", groundRegion, 0, 600));
            airfield(root, regions);
        }
        return root;
    }

    /**
     * TOWN_SHOPS and TOWN_SHOP_DOORS are matched by index, so both need the same length (six).
     */
    static final String[] TOWN_SHOPS = {"pizza", "house2", "cafe1", "cafe2", "fineFoods", "shoes"};
    static final float[] TOWN_SHOP_DOORS = {150, 260, 360, 560, 760, 980};

    /**
     * The town's houses: the shops of the front street, each with its body, window and door (by day, and its back by
     * day and by night), the second line's houses, church and town hall behind, the three lanterns and the New Year
     * corner with its sweeper.
     */
    static void townHouses(Node root, Region house, List<Region> regions) {
        // These regions follow the house on row 0, between x 380 and 440.
        Region window = add(regions, new Region("window", 380, 0, 16, 16, new Color(170, 200, 230)));
        Region door = add(regions, new Region("door", 400, 0, 20, 40, DARK));
        Region pole = add(regions, new Region("pole", 420, 0, 6, 100, DARK));
        Region lamp = add(regions, new Region("lamp", 430, 0, 10, 10, new Color(255, 230, 120)));
        for (int i = 0; i < TOWN_SHOPS.length; i++) {
            // Each shop stands 40 left of its door's x: "pizza" at 150 - 40 = 110, "shoes" at 940,
            // all on y 740. The day door is a "door_day" container around the "door" sprite, and
            // the back doors are sprites themselves.
            root.children.add(new Node(TOWN_SHOPS[i], null, TOWN_SHOP_DOORS[i] - 40, 740, new Node("body", house, 0, 0),
                    new Node("w1", window, 10, 10), new Node("door_back", door, 30, 20), new Node("door_back_night", door, 30, 20),
                    new Node("door_day", null, 30, 20, new Node("door", door, 0, 0))));
        }
        Node secondLine = new Node("secondLine", null, 0, 0);
        for (int i = 1; i <= 11; i++) {
            // Indexes 1 to 9 are numbered houses at x 0 to 720. Index 10 is "church" at 810, and
            // 11 is "town_hall" at 900, all on y 620.
            String name = i == 10 ? "church" : i == 11 ? "town_hall" : "second_line_house_" + i;
            secondLine.children.add(new Node(name, null, (i - 1) * 90, 620, new Node("body", house, 0, 0)));
        }
        root.children.add(secondLine);
        root.children.add(new Node("newYear", null, 600, 760, new Node("base", door, 0, 20), new Node("sweeper", pole, 4, -40)));
        for (int i = 1; i <= 3; i++) {
            // The lanterns stand at x 250, 500 and 750. Each lamp's body and light share one lamp
            // region at the same place.
            root.children.add(new Node("lantern" + i, null, i * 250, 700, new Node("body", pole, -3, 0),
                    new Node("leftLamp", null, -8, 0, new Node("body", lamp, -5, -5), new Node("light", lamp, -5, -5)),
                    new Node("rightLamp", null, 8, 0, new Node("body", lamp, -5, -5), new Node("light", lamp, -5, -5))));
        }
    }

    /**
     * The station's platform houses (house1 to house5, each with its windows and a door: by day, and its back by day
     * and by night) and the terminal with its three doors.
     */
    static void stationHouses(Node root, Region house, List<Region> regions) {
        // The window and door are added first; the pole and lamp join the region list after the
        // houses.
        Region window = add(regions, new Region("window", 380, 0, 16, 16, new Color(170, 200, 230)));
        Region door = add(regions, new Region("door", 400, 0, 20, 40, DARK));
        String[] houses = {"house1", "house2", "house3", "terminal", "house4", "house5"};
        // xs is matched to houses by index, and every house stands on y 1100.
        float[] xs = {330, 150, 470, 620, 850, 1000};
        for (int i = 0; i < houses.length; i++) {
            Node h = new Node(houses[i], null, xs[i], 1100, new Node("body", house, 0, 0),
                    new Node("w1", window, 10, 10), new Node("w2", window, 40, 10), new Node("w3", window, 10, 30));
            // The terminal gets three named doors; every other house gets one, called "door".
            String[] doors = "terminal".equals(houses[i]) ? new String[]{"door1", "door2", "door3"} : new String[]{"door"};
            for (int d = 0; d < doors.length; d++) {
                Node day = new Node("door_day", null, 0, 0, new Node("door", door, 0, 0));
                // A single door puts "door_day" straight under the house. The terminal wraps each
                // in a doorN container at x 20, 45 and 70. The back sprites are named after the
                // door, for example "door1_back".
                h.children.add("door".equals(doors[d]) ? day : new Node(doors[d], null, 20 + d * 25, 20, day));
                h.children.add(new Node(doors[d] + "_back", door, 20 + d * 25, 20));
                h.children.add(new Node(doors[d] + "_back_night", door, 20 + d * 25, 20));
            }
            root.children.add(h);
        }
        // the platform street's four lanterns
        Region pole = add(regions, new Region("pole", 420, 0, 6, 100, DARK));
        Region lamp = add(regions, new Region("lamp", 430, 0, 10, 10, new Color(255, 230, 120)));
        Node street = new Node("street", null, 0, 0);
        for (int i = 1; i <= 4; i++) {
            // The four lanterns stand at x 240, 480, 720 and 960 on y 1150, inside the "street"
            // container.
            street.children.add(new Node("lantern" + i, null, i * 240, 1150, new Node("body", pole, -3, 0),
                    new Node("leftLamp", null, -8, 0, new Node("body", lamp, -5, -5), new Node("light", lamp, -5, -5)),
                    new Node("rightLamp", null, 8, 0, new Node("body", lamp, -5, -5), new Node("light", lamp, -5, -5))));
        }
        root.children.add(street);
    }

    /**
     * The airport's city on the horizon (TV and radio towers, far district, downtown towers b4 to b7 with b4's neon,
     * park, harbour, each with its lights) and its airfield: wind sock, signs, runway beacons, lanterns, poles, two
     * apron vehicles and the night plane's symbol (ElParaguas, parked on the apron). The wind sock's own "Sock" is
     * a frame animation, which a sprite tree doesn't hold: the pole keeps its sock_mc.
     */
    static void airfield(Node root, List<Region> regions) {
        // These thirteen regions join the season's ground, tree and house in the airport's 512 by
        // 128 image.
        Region block = add(regions, new Region("block", 440, 0, 64, 128, new Color(110, 120, 140)));
        Region mast = add(regions, new Region("mast", 380, 0, 8, 128, new Color(150, 150, 160)));
        Region red = add(regions, new Region("red", 388, 0, 8, 8, new Color(230, 40, 40)));
        Region lamp = add(regions, new Region("lamp", 388, 8, 8, 8, new Color(255, 230, 120)));
        Region neon = add(regions, new Region("neon", 396, 0, 40, 12, new Color(255, 60, 200)));
        Region pole = add(regions, new Region("pole", 396, 12, 4, 60, DARK));
        Region sock = add(regions, new Region("sock", 400, 12, 24, 10, new Color(255, 120, 0)));
        Region white = add(regions, new Region("beacon", 424, 12, 6, 10, WHITE));
        Region sign = add(regions, new Region("sign", 430, 12, 10, 8, new Color(240, 200, 40)));
        Region far = add(regions, new Region("far", 0, 100, 250, 28, new Color(130, 140, 160)));
        Region park = add(regions, new Region("park", 250, 100, 40, 28, TREE));
        Region car = add(regions, new Region("vehicle", 300, 60, 40, 20, new Color(240, 200, 40)));
        Region plane = add(regions, new Region("plane", 340, 60, 40, 12, Color.WHITE));
        Node downtown = new Node("downtown_mc", null, 0, 0);
        for (int i = 4; i <= 7; i++) {
            // The towers stand at x = 160 + i * 70: b4 at 440 through b7 at 650, all on y 472.
            // Only b4 gets the neon container.
            Node b = new Node("b" + i + "_mc", null, 160 + i * 70, 472, new Node("body_mc", block, 0, 0));
            if (i == 4) {
                b.children.add(new Node("neon_mc", null, 12, 8, new Node("body", neon, 0, 0)));
            }
            downtown.children.add(b);
        }
        root.children.add(new Node("city_mc", null, 0, 0,
                new Node("tvTower_mc", null, 150, 472, new Node("body_mc", mast, 0, 0), new Node("lights_mc", red, 0, 0)),
                new Node("radioTower_mc", null, 850, 480, new Node("body_mc", mast, 0, 0), new Node("lights_mc", red, 0, 0)),
                new Node("kupchino_mc", null, 700, 572, new Node("body_mc", far, 0, 0), new Node("lights_mc", lamp, 20, 10)),
                downtown, new Node("park_mc", null, 300, 572, new Node("body_mc", park, 0, 0), new Node("lights_mc", lamp, 16, 10)),
                new Node("harbor_mc", null, 0, 572, new Node("body_mc", far, 0, 0), new Node("lights_mc", lamp, 120, 10))));
        // The sock sprite keeps the name sock_mc on the pole, with the red light 6 above it.
        root.children.add(new Node("windSock_mc", null, 760, 600, new Node("pole_mc", pole, 0, -60),
                new Node("sock_mc", sock, 2, -60), new Node("poleLight_mc", red, -2, -66)));
        // The signs are sign2 and sign5 to sign8, at x = i * 110 (220, then 550 to 880) on y 650.
        for (int i : new int[]{2, 5, 6, 7, 8}) {
            root.children.add(new Node("sign" + i + "_mc", sign, i * 110, 650));
        }
        // Seventeen beacons stand 55 apart, from x 55 to 935 on y 690. Each wraps a beacon_mc
        // holding its body and light.
        for (int i = 1; i <= 17; i++) {
            root.children.add(new Node("beacon" + i + "_mc", null, i * 55, 690,
                    new Node("beacon_mc", null, 0, 0, new Node("body_mc", white, 0, 0), new Node("light_mc", lamp, -1, -8))));
        }
        Node lanterns = new Node("lanterns_mc", null, 0, 0);
        Node poles = new Node("poles_mc", null, 0, 0);
        for (int i = 1; i <= 5; i++) {
            lanterns.children.add(new Node("lantern" + i + "_mc", null, i * 160, 580, new Node("body_mc", pole, 0, 0),
                    new Node("light_mc", lamp, -2, -6)));
            // The lanterns run from 1 to 5 at x 160 to 800, but the poles start at 2 (x 240, 400,
            // 560 and 720), so there is no pole1_mc.
            if (i > 1) {
                poles.children.add(new Node("pole" + i + "_mc", null, i * 160 - 80, 570, new Node("body_mc", pole, 0, 0),
                        new Node("light_mc", red, -2, -6)));
            }
        }
        root.children.add(lanterns);
        root.children.add(poles);
        root.children.add(new Node("traffic_mc", null, 0, 0,
                new Node("vehicle1", null, 200, 660, new Node("body_mc", car, 0, 0), new Node("light_mc", lamp, 36, 6)),
                new Node("vehicle2", null, 620, 670, new Node("body_mc", car, 0, 0), new Node("light_mc", lamp, 36, 6))));
        // The plane's symbol stands on the apron at 560,640, with its top light above the body.
        root.children.add(new Node("ElParaguas", null, 560, 640, new Node("body_mc", plane, -20, -12),
                new Node("topLight_mc", red, -4, -18)));
    }

    /** A small object of its own tree (snowman, new year tree, angel, burdocks). */
    public static Node object(String name, Color color, List<Region> regions) {
        // The 40 by 60 body is drawn at -20,-60, so its bottom centre sits on the object's origin.
        Region body = add(regions, new Region(name, 0, 0, 40, 60, color));
        return new Node("root", null, 0, 0, new Node(name, null, 0, 0, new Node("body", body, -20, -60)));
    }

    /** The New Year tree: ground, branches, day and night stars, the balls behind and before (tinted), a garland lamp. */
    static Node newyearTree(List<Region> regions) {
        // The regions lie in a 64 by 64 atlas: branches from x 0 to 40, then the background, star
        // and ball in the strip from x 40.
        Region branches = add(regions, new Region("branches", 0, 0, 40, 60, TREE));
        Region ground = add(regions, new Region("background", 40, 0, 20, 10, GROUND));
        Region star = add(regions, new Region("star", 40, 10, 8, 8, new Color(240, 200, 40, 255)));
        Region ball = add(regions, new Region("ball", 48, 10, 6, 6, WHITE));
        // One ball region serves both "color" sprites and the garland lamp.
        return new Node("root", null, 0, 0, new Node("NewyearTreeSymbol", null, 0, 0,
                new Node("background", ground, -10, -5), new Node("branches", branches, -20, -60),
                new Node("starDay", star, -4, -66), new Node("starNight", star, -4, -66),
                new Node("ballsBack", null, 0, 0, new Node("ball", null, -8, -30, new Node("color", ball, 0, 0))),
                new Node("ballsFront", null, 0, 0, new Node("ball", null, 4, -20, new Node("color", ball, 0, 0))),
                new Node("garland", null, 0, 0, new Node("lamp", ball, 0, -40))));
    }

    /**
     * Returning the region lets callers add it and keep a reference in one expression.
     */
    private static Region add(List<Region> regions, Region region) {
        regions.add(region);
        return region;
    }

    // --- the town's street actors

    /** Lays regions out left to right in rows of an atlas of the given width. */
    static final class Shelf {
        /**
         * Every region add() places collects here, and callers pass this list to writeTree.
         */
        final List<Region> regions = new ArrayList<>();
        final int width;
        /**
         * x is the next free column, y the top of the current row, and rowHeight the tallest
         * region in that row.
         */
        int x, y, rowHeight;

        Shelf(int width) {
            this.width = width;
        }

        Region add(String name, int w, int h, Color color) {
            // A region that would cross the width starts a new row below the tallest one. For
            // example, at x 470 in a 512 shelf, a 60-wide region goes to x 0, y + rowHeight.
            if (x + w > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            Region r = new Region(name, x, y, w, h, color);
            regions.add(r);
            x += w;
            // Keeping the maximum height makes the next row clear every region in this one.
            rowHeight = Math.max(rowHeight, h);
            return r;
        }
    }

    /** A bone of an armature's setup pose: its place, turn (degrees) and scale, and its skins in the sprite tree. */
    public static final class BoneSpec {
        final String name;
        /**
         * Rotation is in degrees, and transform writes scale to both axes.
         */
        final float x, y, rotation, scale;
        /**
         * skeletonSymbol hangs these skins under the bone's node in the sprite tree.
         */
        final Node[] skins;

        public BoneSpec(String name, float x, float y, float rotation, float scale, Node... skins) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.rotation = rotation;
            this.scale = scale;
            this.skins = skins;
        }
    }

    /** An animation: its length in frames, its plays (0 loops) and per bone the turns of key frames spread over it. */
    public static final class AnimSpec {
        final String name;
        /**
         * duration is counted in frames, and a playTimes of 0 means the animation loops.
         */
        final int duration, playTimes;
        final String[] bones;
        /**
         * turns[k] holds the key-frame turns of bones[k]; still() passes none.
         */
        final float[][] turns;

        public AnimSpec(String name, int duration, int playTimes, String[] bones, float[]... turns) {
            this.name = name;
            this.duration = duration;
            this.playTimes = playTimes;
            this.bones = bones;
            this.turns = turns;
        }
    }

    /** An armature: its bones in drawing order and its animations. */
    public static final class ArmatureSpec {
        final String name;
        final List<BoneSpec> bones;
        final List<AnimSpec> animations;

        public ArmatureSpec(String name, List<BoneSpec> bones, List<AnimSpec> animations) {
            this.name = name;
            this.bones = bones;
            this.animations = animations;
        }
    }

    /** A skeleton file: its armatures with their bones (no parents) and animations, as the armature loader reads it. */
    public static byte[] skeletonTable(String name, List<ArmatureSpec> armatures) {
        // The table is built bottom-up: bone transforms, then each animation's timelines, then the
        // armature, then the root. Each name string is created just before its object starts.
        FlatBufferBuilder b = new FlatBufferBuilder();
        int[] arms = new int[armatures.size()];
        for (int i = 0; i < arms.length; i++) {
            ArmatureSpec a = armatures.get(i);
            int[] bones = new int[a.bones.size()];
            for (int j = 0; j < bones.length; j++) {
                BoneSpec bone = a.bones.get(j);
                bones[j] = transform(b, bone.name, 0, bone.x, bone.y, bone.rotation, bone.scale);
            }
            int[] anims = new int[a.animations.size()];
            for (int j = 0; j < anims.length; j++) {
                AnimSpec anim = a.animations.get(j);
                int[] timelines = new int[anim.bones.length];
                for (int k = 0; k < timelines.length; k++) {
                    float[] turns = anim.turns[k];
                    int[] frames = new int[turns.length];
                    for (int f = 0; f < frames.length; f++) {
                        // The key frames are spread evenly with integer division. walk (16 frames,
                        // 3 turns) puts them at 0, 8 and 16, and drinkUp (12 frames, 2 turns) at 0
                        // and 12. The max keeps a single key frame at 0 instead of dividing by
                        // zero.
                        frames[f] = transform(b, null, f * anim.duration / Math.max(1, turns.length - 1), 0, 0, turns[f], 1);
                    }
                    int frameVector = b.createVectorOfTables(frames);
                    int boneName = b.createString(anim.bones[k]);
                    // A timeline table holds the bone's name in slot 0 and its frame vector in
                    // slot 4.
                    b.startObject(5);
                    b.addOffset(0, boneName, 0);
                    b.addOffset(4, frameVector, 0);
                    timelines[k] = b.endObject();
                }
                int timelineVector = b.createVectorOfTables(timelines);
                int animName = b.createString(anim.name);
                b.startObject(5);
                b.addOffset(0, animName, 0);
                // addInt leaves out values equal to the default, so a looping animation's
                // playTimes of 0 isn't stored and reads back as 0.
                b.addInt(1, anim.duration, 0);
                b.addInt(2, anim.playTimes, 0);
                b.addOffset(3, timelineVector, 0);
                anims[j] = b.endObject();
            }
            int boneVector = b.createVectorOfTables(bones);
            int animVector = b.createVectorOfTables(anims);
            int armName = b.createString(a.name);
            // An armature table holds its name in slot 0, its bones in slot 3 and its animations
            // in slot 4.
            b.startObject(5);
            b.addOffset(0, armName, 0);
            b.addOffset(3, boneVector, 0);
            b.addOffset(4, animVector, 0);
            arms[i] = b.endObject();
        }
        int armVector = b.createVectorOfTables(arms);
        int skeletonName = b.createString(name);
        // The root table holds the skeleton's name in slot 0 and its armatures in slot 2.
        b.startObject(3);
        b.addOffset(0, skeletonName, 0);
        b.addOffset(2, armVector, 0);
        b.finish(b.endObject());
        return b.sizedByteArray();
    }

    private static int transform(FlatBufferBuilder b, String name, int frame, float x, float y, float rotation, float scale) {
        // A null name gives offset 0, which addOffset leaves out, as animation frames have no
        // name.
        int n = name == null ? 0 : b.createString(name);
        b.startObject(8);
        b.addOffset(0, n, 0);
        b.addInt(2, frame, 0);
        b.addFloat(3, x, 0);
        b.addFloat(4, y, 0);
        b.addFloat(5, rotation, 0);
        // FlatBuffers skips fields equal to their default, so frame 0, zero x, y and rotation, and
        // a scale of 1 aren't stored.
        b.addFloat(6, scale, 1);
        b.addFloat(7, scale, 1);
        return b.endObject();
    }

    /** The sprite tree symbol of a skeleton: a node per armature holding a node per bone with its skins. */
    public static Node skeletonSymbol(String name, List<ArmatureSpec> armatures) {
        // The bone nodes sit at 0,0 and only hold skins; the bones' setup places live in the
        // skeleton table.
        Node symbol = new Node(name, null, 0, 0);
        for (ArmatureSpec a : armatures) {
            Node armature = new Node(a.name, null, 0, 0);
            for (BoneSpec bone : a.bones) {
                armature.children.add(new Node(bone.name, null, 0, 0, bone.skins));
            }
            symbol.children.add(armature);
        }
        return symbol;
    }

    static Node[] skins(Region region, float x, float y, String... names) {
        // Every skin gets the same region and place, and only the names differ.
        Node[] nodes = new Node[names.length];
        for (int i = 0; i < names.length; i++) {
            nodes[i] = new Node(names[i], region, x, y);
        }
        return nodes;
    }

    static Node[] join(Node[]... groups) {
        // The groups are flattened in order, so skins keep the order of the arguments.
        List<Node> all = new ArrayList<>();
        for (Node[] g : groups) {
            for (Node n : g) {
                all.add(n);
            }
        }
        return all.toArray(new Node[0]);
    }

    /**
     * ARMS also serves man() as the side of each leg.
     */
    static final String[] ARMS = {"Left", "Right"};
    static final String[] MAN_ARMATURES = {"Profile", "Front", "Back", "Sit", "SitFront"};

    /** A man's walk: legs and arms swing against each other. */
    static AnimSpec walk() {
        // Legs and hands swing in opposite directions over 16 looping frames, with key frames at
        // 0, 8 and 16.
        return new AnimSpec("walk", 16, 0, new String[]{"LegLeft", "LegRight", "HandLeft", "HandRight"},
                new float[]{20, -20, 20}, new float[]{-20, 20, -20}, new float[]{-15, 15, -15}, new float[]{15, -15, 15});
    }

    static AnimSpec still(String name) {
        // A still animation lasts one frame and has no timelines.
        return new AnimSpec(name, 1, 0, new String[0]);
    }

    /** The animations of a man's armature, by the names the street's scripts play. */
    static List<AnimSpec> manAnimations(String armature) {
        List<AnimSpec> r = new ArrayList<>();
        // "Sit" drinks once up and once down (playTimes 1), "SitFront" gets posture1 to posture9,
        // and every other armature gets walk and default.
        if ("Sit".equals(armature)) {
            String[] hand = {"HandRight"};
            r.add(new AnimSpec("drinkUp", 12, 1, hand, new float[]{0, -60}));
            r.add(new AnimSpec("drinkDown", 12, 1, hand, new float[]{-60, 0}));
        } else if ("SitFront".equals(armature)) {
            for (int i = 1; i <= 9; i++) {
                r.add(still("posture" + i));
            }
        } else {
            r.add(walk());
            r.add(still("default"));
        }
        return r;
    }

    /**
     * The armatures of a man ("gentleman", "woman", "boy", "girl"): the bones his body dresses by name, each with the
     * skins it looks up (white, tinted by the code's colours), at the given size.
     */
    public static List<ArmatureSpec> man(String kind, Shelf s, float k) {
        boolean woman = "woman".equals(kind);
        boolean gentleman = "gentleman".equals(kind);
        // The regions go onto the caller's shelf under names prefixed by the kind, such as
        // "gentleman/body".
        Region body = s.add(kind + "/body", 36, 60, Color.WHITE);
        Region limb = s.add(kind + "/limb", 12, 40, Color.WHITE);
        Region arm = s.add(kind + "/arm", 10, 50, Color.WHITE);
        Region face = s.add(kind + "/face", 22, 26, Color.WHITE);
        Region hair = s.add(kind + "/hair", 24, 8, Color.WHITE);
        Region hat = s.add(kind + "/hat", 28, 12, Color.WHITE);
        Region item = s.add(kind + "/item", 16, 4, DARK);
        Region shoe = s.add(kind + "/shoe", 16, 6, Color.WHITE);
        Region bag = s.add(kind + "/bag", 14, 16, Color.WHITE);
        Region umbrella = s.add(kind + "/umbrella", 80, 20, Color.WHITE);
        Region special = s.add(kind + "/special", 20, 20, new Color(160, 40, 40));
        // Only the gentleman has specials; for anyone else skins() returns an empty array.
        String[] specials = gentleman ? new String[]{"bear", "moroz", "claus"} : new String[0];
        Node[] head;
        Node[] trunk;
        Node[] hand;
        if (gentleman) {
            head = join(skins(face, -11, -26, "skin"), skins(hair, -12, -30, "brow", "hair", "baldHair", "beard", "moustache"),
                    skins(hat, -14, -36, "cup", "cap", "hat", "ushanka", "baseballHat", "cylinder", "panama", "militaryHat",
                            "peakedHat", "summerHat", "helmet"),
                    skins(item, -8, -18, "glasses", "sunglasses", "medMask"), skins(special, -10, -26, specials));
            trunk = join(skins(body, -18, -60, "coat", "winterJacket", "jacket", "tshirt", "tShirtStripes", "shirtLong",
                    "shirtCollar", "shirtChest", "bodyChest", "scarf", "pelvis"), skins(item, -8, -50, "tie", "bowTie", "buttons"),
                    skins(special, -10, -50, specials));
            // The same hand array is shared by all four hand bones below.
            hand = join(skins(arm, -5, 0, "sleeve", "shortSleeve", "skin"), skins(bag, -7, 44, "diplomat", "portfel", "violin"));
        } else if (woman) {
            head = join(skins(face, -11, -26, "face", "skin"), skins(hair, -12, -30, "brow", "hairShort", "hairLong", "hair1",
                    "hair2", "hair3"), skins(hat, -14, -36, "hat", "hatBack", "cap", "beret", "helmet"),
                    skins(item, -8, -18, "glasses", "sunglasses", "medMask"));
            trunk = join(skins(body, -18, -60, "collar", "scarf", "jacket", "coat", "blouse", "skirt", "miniSkirt", "strap"),
                    skins(item, -8, -50, "buttons"));
            hand = join(skins(arm, -5, 0, "sleeve", "glove", "skin"), skins(bag, -7, 44, "handBag", "bigBag"));
        } else {
            head = join(skins(face, -11, -26, "skin"), skins(hair, -12, -30, "hair"));
            trunk = skins(body, -18, -60, "coat");
            hand = skins(arm, -5, 0, "sleeve", "skin");
        }
        List<ArmatureSpec> armatures = new ArrayList<>();
        for (String name : MAN_ARMATURES) {
            // Both "Sit" and "SitFront" sit, but only "Sit" turns its legs -90 degrees.
            boolean sitting = name.startsWith("Sit");
            float legTurn = "Sit".equals(name) ? -90 : 0;
            // The hip is at -76 standing and -40 sitting. Positions are scaled by k, so a boy (k
            // 0.7) standing has his hip at -53.2.
            float hip = sitting ? -40 : -76;
            List<BoneSpec> bones = new ArrayList<>();
            for (String side : ARMS) {
                float x = "Left".equals(side) ? -8 : 8;
                if (gentleman) {
                    // A gentleman's leg bone holds a thigh skin and a nested "leg" container 40
                    // lower, with trousers, skin and shoes.
                    Node leg = new Node("leg", null, -6, 40, join(skins(limb, 0, 0, "pants", "skin"), skins(shoe, -2, 30, "sock", "shoe", "shoe2")));
                    bones.add(new BoneSpec("Leg" + side, x * k, hip * k, legTurn, k, join(skins(limb, -6, 0, "thigh"), new Node[]{leg},
                            skins(special, -10, 0, specials))));
                } else if (woman) {
                    // A woman has two bones per side: Thigh at the hip and Leg 40 lower, which is
                    // -36 when standing.
                    bones.add(new BoneSpec("Thigh" + side, x * k, hip * k, legTurn, k, skins(limb, -6, 0, "skin")));
                    bones.add(new BoneSpec("Leg" + side, x * k, (hip + 40) * k, legTurn, k, join(skins(limb, -6, 0, "skin"),
                            skins(shoe, -8, 30, "boot", "shoe"))));
                } else {
                    bones.add(new BoneSpec("Leg" + side, x * k, hip * k, legTurn, k, join(skins(limb, -6, 0, "pants"),
                            skins(shoe, -8, 34, "shoe"))));
                }
            }
            // top is 60 above the hip: -136 standing, -100 sitting. The hands hang 6 below it.
            float top = hip - 60;
            if ("SitFront".equals(name) && gentleman) {
                // Only the gentleman's "SitFront" armature has the PelvisFront bone.
                bones.add(new BoneSpec("PelvisFront", 0, hip * k, 0, k, skins(body, -18, -14, "pelvis")));
            }
            // A woman's trunk bone is named "CoatBody"; everyone else's is "Body".
            bones.add(new BoneSpec(woman ? "CoatBody" : "Body", 0, hip * k, 0, k, trunk));
            for (String side : new String[]{"Left", "Right", "Down", "Umbrella"}) {
                // HandLeft stands at -22, and HandRight, HandDown and HandUmbrella all at +22.
                float x = "Left".equals(side) ? -22 : 22;
                bones.add(new BoneSpec("Hand" + side, x * k, (top + 6) * k, 0, k, hand));
            }
            bones.add(new BoneSpec("Umbrella", 22 * k, (top + 6) * k, 0, k, skins(umbrella, -40, -90, "umbrella")));
            bones.add(new BoneSpec("Head", 0, top * k, 0, k, head));
            // The bones are added in drawing order: legs, pelvis, body, hands, umbrella, head.
            armatures.add(new ArmatureSpec(name, bones, manAnimations(name)));
        }
        return armatures;
    }

    /** A cat ("cat") or a dog ("dog"): Profile with its body and leg joints, and a cat's two sitting poses. */
    public static List<ArmatureSpec> animal(String kind, Shelf s) {
        boolean cat = "cat".equals(kind);
        // A cat's body is 40 by 14, a dog's 48 by 18.
        Region body = s.add(kind + "/body", cat ? 40 : 48, cat ? 14 : 18, Color.WHITE);
        Region head = s.add(kind + "/head", 14, 12, Color.WHITE);
        Region tail = s.add(kind + "/tail", 18, 3, Color.WHITE);
        Region joint = s.add(kind + "/joint", 4, 6, Color.WHITE);
        Region stripe = s.add(kind + "/stripe", 20, 4, Color.WHITE);
        List<BoneSpec> profile = new ArrayList<>();
        profile.add(new BoneSpec("Tail", -20, -22, 0, 1, skins(tail, -18, -2, "body")));
        float[] legX = {14, 10, -14, -18};
        int segments = cat ? 4 : 3;
        List<String> swing = new ArrayList<>();
        for (int leg = 1; leg <= 4; leg++) {
            // A cat's front legs have four joints and its hind legs three, making fourteen bones
            // from L11 to L43. A dog has three joints on every leg, making twelve.
            for (int j = 1; j <= (cat && leg > 2 ? 3 : segments); j++) {
                String name = "L" + leg + j;
                // The joints step down 5 at a time from -18, so j = 4 sits at -3.
                profile.add(new BoneSpec(name, legX[leg - 1], -18 + (j - 1) * 5, 0, 1, skins(joint, -2, 0, "body")));
                if (j == 1) {
                    // Only each leg's first joint swings: L11, L21, L31 and L41.
                    swing.add(name);
                }
            }
        }
        if (cat) {
            profile.add(new BoneSpec("Body", 0, -22, 0, 1, join(skins(body, -20, -7, "body"), skins(stripe, -10, -7, "stripe"))));
            profile.add(new BoneSpec("Head", 22, -26, 0, 1, skins(head, -7, -6, "body")));
        } else {
            profile.add(new BoneSpec("BodyAll", 0, -24, 0, 1, join(skins(body, -24, -9, "body"), skins(head, 20, -14, "head"))));
        }
        float[][] turns = new float[swing.size()][];
        for (int i = 0; i < turns.length; i++) {
            // Even entries start at +25 and odd at -25, so L11 and L31 move against L21 and L41.
            turns[i] = i % 2 == 0 ? new float[]{25, -25, 25} : new float[]{-25, 25, -25};
        }
        List<AnimSpec> walk = new ArrayList<>();
        // A 12-frame walk with three turns puts its key frames at 0, 6 and 12.
        walk.add(new AnimSpec("walk", 12, 0, swing.toArray(new String[0]), turns));
        walk.add(still("default"));
        List<ArmatureSpec> armatures = new ArrayList<>();
        armatures.add(new ArmatureSpec("Profile", profile, walk));
        if (cat) {
            for (String pose : new String[]{"SitUp", "SitDown"}) {
                List<BoneSpec> bones = new ArrayList<>();
                // The sitting height is 24 for SitUp and 14 for SitDown, and the stripe bone sits
                // at -h.
                float h = "SitUp".equals(pose) ? 24 : 14;
                bones.add(new BoneSpec("body", 0, 0, 0, 1, new Node("body", body, -10, -h)));
                bones.add(new BoneSpec("stripe", 0, -h, 0, 1, new Node("stripe", stripe, -10, 0)));
                List<AnimSpec> anims = new ArrayList<>();
                anims.add(still("default"));
                armatures.add(new ArmatureSpec(pose, bones, anims));
            }
        }
        return armatures;
    }

    /**
     * Each car's symbol is named after it plus "Symbol", for example "TaxiSymbol".
     */
    static final String[] TOWN_CARS = {"WvBug", "Fiat500", "Kopeika", "Taxi", "Lorry", "Bus", "Hippobus", "Ambulance", "Rover"};
    static final String[] LORRY_DECORATIONS = {"Pizza", "IceCream", "HotDog", "Bread", "Milk", "Meat", "Post"};

    /**
     * The town's actor tree: the street's cars with the parts their code looks up, their lights, the lorries' and
     * hippie vans' decorations, the baby carriage, the New Year gifts and the symbols of the men's and animals' skeletons.
     */
    public static Node townActors(Shelf s, List<String> skeletons, List<List<ArmatureSpec>> armatures) {
        // Called from writeTownActors, these regions go onto the shelf after every skeleton's
        // regions.
        Region carBody = s.add("car/body", 160, 40, DARK);
        Region paint = s.add("car/paint", 150, 26, Color.WHITE);
        Region cabin = s.add("car/cabin", 60, 20, new Color(180, 210, 230));
        Region wheel = s.add("car/wheel", 24, 24, new Color(30, 30, 30));
        Region lamp = s.add("car/lamp", 10, 6, new Color(255, 230, 120));
        Region ray = s.add("car/ray", 64, 16, new Color(255, 240, 180, 90));
        Region sign = s.add("car/sign", 30, 10, Color.WHITE);
        Region decor = s.add("car/decor", 60, 40, Color.WHITE);
        Node root = new Node("root", null, 0, 0);
        for (String car : TOWN_CARS) {
            Node symbol = new Node(car + "Symbol", null, 0, 0,
                    new Node("wheel1", wheel, -62, -24), new Node("wheel2", wheel, 38, -24));
            if ("Bus".equals(car)) {
                // The Bus gets a two-level body and a second cabin; every other car gets one body
                // and one cabin.
                symbol.children.add(new Node("body", null, 0, 0, new Node("body1", carBody, -80, -60),
                        new Node("body2", carBody, -80, -100), new Node("backOverlay2", sign, -80, -100), new Node("roof2", sign, -80, -104)));
                symbol.children.add(new Node("cabin", cabin, -30, -58, new Node("cabin2", cabin, 0, -40)));
            } else {
                symbol.children.add(new Node("body", carBody, -80, -52));
                symbol.children.add(new Node("cabin", cabin, -30, -70));
            }
            symbol.children.add(new Node("colorLayer", paint, -75, -48));
            // Only the Taxi, Fiat500 and Hippobus get extra parts.
            if ("Taxi".equals(car)) {
                symbol.children.add(new Node("taxi_light", sign, -15, -80));
                symbol.children.add(new Node("checkers", sign, -15, -40));
            } else if ("Fiat500".equals(car)) {
                symbol.children.add(new Node("policeStripe", sign, -15, -40));
                symbol.children.add(new Node("policeLogo", sign, -15, -30));
            } else if ("Hippobus".equals(car)) {
                symbol.children.add(new Node("colorLayer2", paint, -75, -30));
            }
            root.children.add(symbol);
        }
        root.children.add(new Node("HeadLight", lamp, 0, 0));
        root.children.add(new Node("GroundHeadLightMask", ray, 0, -8));
        root.children.add(new Node("BeaconLight_Lamp", lamp, -5, -3));
        root.children.add(new Node("BeaconLight_Ray", ray, 0, -8));
        for (String d : LORRY_DECORATIONS) {
            Node n = new Node("Lorry" + d, null, 0, 0, new Node("body", decor, 0, 0));
            // Only the Pizza lorry gets a logo, flag and pizza; the other decorations have just a
            // body.
            if ("Pizza".equals(d)) {
                n.children.add(new Node("neonLogo", sign, 15, -12));
                n.children.add(new Node("flag", sign, 0, -24));
                n.children.add(new Node("pizza", lamp, 25, 15));
            }
            root.children.add(n);
        }
        for (String d : new String[]{"HippoFlower", "HippoPacific", "HippoHeart"}) {
            Node n = new Node(d, null, 0, 0);
            for (int i = 1; i <= 3; i++) {
                // The three colour sprites sit at x -3, -1 and 1.
                n.children.add(new Node("color" + i, lamp, -5 + i * 2, -3));
            }
            root.children.add(n);
        }
        root.children.add(new Node("CarriageSymbol", null, 0, 0, new Node("body", decor, -30, -60),
                new Node("wheel1", wheel, -28, -24), new Node("wheel2", wheel, 4, -24)));
        root.children.add(new Node("GiftBox", null, 0, 0, new Node("body", sign, -15, -10), new Node("ribbon", lamp, -5, -10)));
        root.children.add(new Node("GiftStar", null, 0, 0, new Node("body", lamp, -5, -3)));
        root.children.add(new Node("GiftStripe", null, 0, 0, new Node("body", lamp, -5, -3)));
        // skeletons and armatures are matched by index, so each symbol gets the right armatures.
        for (int i = 0; i < skeletons.size(); i++) {
            root.children.add(skeletonSymbol(skeletons.get(i), armatures.get(i)));
        }
        return root;
    }

    /** Writes the town's actor tree and the skeletons of its men (town/man) and animals (town/animals). */
    static void writeTownActors(File assets) throws IOException {
        // A single 512-wide shelf collects every man's, animal's and car's regions for the one
        // actors image.
        Shelf s = new Shelf(512);
        List<String> names = new ArrayList<>();
        List<List<ArmatureSpec>> skeletons = new ArrayList<>();
        for (String man : new String[]{"gentleman", "woman", "boy", "girl"}) {
            names.add(man);
            // Boys and girls are built at 0.7 scale, and adults at 1.
            skeletons.add(man(man, s, "boy".equals(man) || "girl".equals(man) ? 0.7f : 1f));
            // Each skeleton file is written as soon as it is built, from the last element added.
            write(new File(assets, "landscape/share/town/man/" + man + ".bin"), skeletonTable(man, skeletons.get(skeletons.size() - 1)));
        }
        for (String animal : new String[]{"cat", "dog"}) {
            names.add(animal);
            skeletons.add(animal(animal, s));
            write(new File(assets, "landscape/share/town/animals/" + animal + ".bin"), skeletonTable(animal, skeletons.get(skeletons.size() - 1)));
        }
        // The actor tree comes last because it needs every skeleton's name and armatures, and it
        // adds the car regions to the same shelf.
        Node actors = townActors(s, names, skeletons);
        writeTree(assets, "landscape/share/town/actors", 512, 256, s.regions, actors);
    }

    // --- the station's trains

    /**
     * The station's train art (landscape/station/train_collection): the diesel and steam locomotives with the parts
     * their code tints, the passenger carriage, the goods van's trolley and the cargo it is loaded with (containers,
     * tanks with their designs, open containers, wood, barrels, the post van), the headlight, and the symbol of the
     * steam engine's armature (its skeleton is written beside the tree).
     */
    public static Node trainCollection(Shelf s, List<ArmatureSpec> engine) {
        Region body = s.add("train/body", 200, 60, DARK);
        Region paint = s.add("train/paint", 200, 40, Color.WHITE);
        Region glass = s.add("train/glass", 60, 24, new Color(170, 200, 230));
        Region wheel = s.add("train/wheel", 36, 36, new Color(30, 30, 30));
        Region lamp = s.add("train/lamp", 10, 8, new Color(255, 230, 120));
        Region part = s.add("train/part", 24, 12, Color.WHITE);
        Region cargo = s.add("train/cargo", 180, 50, Color.WHITE);
        Node root = new Node("root", null, 0, 0);
        root.children.add(new Node("TrainHeadLight", lamp, -5, -4));
        // The diesel's hull and its two colour containers are separate, each colour holding its
        // own paint sprite.
        root.children.add(new Node("DieselLocomotive", null, 0, 0,
                new Node("body", null, 0, 0, new Node("hull", body, 20, -110),
                        new Node("color1", null, 0, 0, new Node("paint", paint, 20, -100)),
                        new Node("color2", null, 0, 0, new Node("paint", paint, 20, -80)),
                        new Node("top", null, 0, 0, new Node("roof", part, 40, -120))),
                new Node("glass", null, 0, 0, new Node("window", glass, 30, -100)),
                new Node("wheel1", wheel, 60, -36), new Node("wheel2", wheel, 360, -36)));
        root.children.add(new Node("Steamer2", null, 0, 0,
                new Node("tender_black", null, 0, 0, new Node("body", body, 280, -110)),
                new Node("tender_color", null, 0, 0, new Node("paint", paint, 280, -90)),
                new Node("locomotive_body", null, 0, 0, new Node("body", body, 20, -130)),
                new Node("lokomotiv_color", null, 0, 0, new Node("paint", paint, 20, -110)),
                new Node("wheel1", wheel, 60, -36), new Node("wheel2", wheel, 120, -36),
                new Node("wheel3", null, 200, -18, new Node("rotatedPart", null, 0, 0, new Node("rim", wheel, -18, -18))),
                new Node("top", null, 0, 0, new Node("roof", part, 40, -150))));
        root.children.add(new Node("SemiCarriage", null, 0, 0,
                new Node("backWall", body, 10, -120), new Node("backGlass", glass, 40, -100),
                new Node("body", null, 0, 0, new Node("wall", paint, 10, -110), new Node("top", part, 10, -130),
                        new Node("label", part, 150, -60), new Node("leftDoorway", part, 20, -100),
                        new Node("rightDoorway", part, 300, -100)),
                new Node("glass", glass, 40, -100), new Node("wheel1", wheel, 40, -36), new Node("wheel2", wheel, 280, -36)));
        root.children.add(new Node("GoodsVan", null, 0, 0,
                new Node("trolley", null, 0, 0, new Node("base", body, 10, -50), new Node("top", part, 10, -56)),
                new Node("wheel1", wheel, 30, -36), new Node("wheel2", wheel, 190, -36)));
        // These cargo items are single sprites, while Coal and VanContainer wrap a "body" sprite.
        for (String sprite : new String[]{"Barrels", "FlatCar", "Wood", "FlatCarPoles", "Sand", "Oil", "WellLogo"}) {
            root.children.add(new Node(sprite, cargo, 0, 0));
        }
        root.children.add(new Node("Coal", null, 0, 0, new Node("body", cargo, 0, 0)));
        root.children.add(new Node("VanContainer", null, 0, 0, new Node("body", cargo, 0, 0)));
        root.children.add(new Node("NtvVan", null, 0, 0, new Node("body", cargo, 0, 0), new Node("top", part, 0, -8),
                new Node("label", part, 60, 20), new Node("horn", part, 150, -8)));
        Node container = new Node("Container", null, 0, 0, new Node("body", cargo, 0, 0), new Node("texture", cargo, 0, 0),
                new Node("label", part, 60, 20));
        for (String design : new String[]{"horizon", "chinese", "sunrise", "colombos", "wheat", "bananas", "green"}) {
            container.children.add(new Node(design, part, 80, 10));
        }
        root.children.add(container);
        Node chem = new Node("chem", null, 0, 0, new Node("stripe", part, 0, 30), new Node("dirt", part, 40, 40),
                new Node("label", part, 60, 20), new Node("plateRight", part, 150, 20),
                new Node("sulfuric", null, 0, 0, new Node("label", part, 60, 20)), new Node("propane", null, 0, 0, new Node("label", part, 60, 20)));
        for (String icon : new String[]{"atom", "biohazard", "scull"}) {
            chem.children.add(new Node(icon, part, 100, 10));
        }
        Node tank = new Node("Tank", null, 0, 0, new Node("body", cargo, 0, 0), new Node("rails", part, 0, 50),
                new Node("leftPlate", part, 10, 20), new Node("rightPlate", part, 150, 20), chem,
                new Node("milk", null, 0, 0, new Node("label", part, 60, 20)), new Node("alcohol", null, 0, 0, new Node("label", part, 60, 20)));
        for (String design : new String[]{"vegOil", "water", "oink"}) {
            tank.children.add(new Node(design, null, 0, 0, new Node("label", part, 60, 20), new Node("plateLabel", part, 150, 20)));
        }
        root.children.add(tank);
        // The symbol's name matches the skeleton written in writeTrains.
        root.children.add(skeletonSymbol("train_collection_skeleton", engine));
        return root;
    }

    /** The steam engine's armature: its rod and piston, turned by the engine's "default" animation. */
    public static List<ArmatureSpec> steamerEngine(Shelf s) {
        Region rod = s.add("train/engineRod", 80, 6, GREY);
        Region piston = s.add("train/piston", 30, 14, DARK);
        List<BoneSpec> bones = new ArrayList<>();
        bones.add(new BoneSpec("piston", 0, 0, 0, 1, new Node("piston", piston, 0, -7)));
        bones.add(new BoneSpec("rod", 30, 0, 0, 1, new Node("rod", rod, 0, -3)));
        List<AnimSpec> anims = new ArrayList<>();
        // The rod swings from -15 to 15 over 12 looping frames, with key frames at 0, 6 and 12.
        anims.add(new AnimSpec("default", 12, 0, new String[]{"rod"}, new float[]{-15, 15, -15}));
        List<ArmatureSpec> armatures = new ArrayList<>();
        armatures.add(new ArmatureSpec("SteamerEngine", bones, anims));
        return armatures;
    }

    /** Writes the station's train art and the steam engine's skeleton. */
    static void writeTrains(File assets) throws IOException {
        Shelf s = new Shelf(512);
        // The engine is built first, so its regions open the shelf and its skeleton file is
        // written before the tree.
        List<ArmatureSpec> engine = steamerEngine(s);
        write(new File(assets, "landscape/station/train_collection_skeleton.bin"), skeletonTable("train_collection_skeleton", engine));
        writeTree(assets, "landscape/station/train_collection", 512, 256, s.regions, trainCollection(s, engine));
    }

    // --- writing

    public static void main(String[] args) throws IOException {
        // With no argument the assets go to src/main/assets, relative to the working directory.
        File assets = new File(args.length > 0 ? args[0] : "src/main/assets");
        writeAtlas(assets, "landscape/sky/sky", 512, 512, skyRegions());
        writeAtlas(assets, "landscape/sky/lightening", 256, 256, lighteningRegions());
        for (String texture : new String[]{"overcast", "rainbow", "star", "snow", "rain"}) {
            List<Region> r = new ArrayList<>();
            // Each 64 by 64 texture is one region covering the whole image: grey for "overcast",
            // white for the others.
            r.add(new Region(texture, 0, 0, 64, 64, "overcast".equals(texture) ? GREY : WHITE));
            write(new File(assets, "landscape/sky/" + texture + ".png"), png(64, 64, r));
        }
        writeAtlas(assets, "landscape/share/share", 256, 128, shareRegions());
        for (String density : DENSITIES) {
            // Six densities times two animals give twelve atlases with the same layout.
            writeAtlas(assets, "landscape/share/animal/" + density + "/horse", 512, 256, animalRegions(new Color(120, 80, 50)));
            writeAtlas(assets, "landscape/share/animal/" + density + "/cow", 512, 256, animalRegions(new Color(230, 230, 230)));
        }
        List<Region> aircraftRegions = new ArrayList<>();
        Node aircrafts = aircrafts(aircraftRegions);
        writeTree(assets, "landscape/share/aircrafts", 256, 64, aircraftRegions, aircrafts);
        List<Region> treeRegions = new ArrayList<>();
        // The list is passed before newyearTree fills it, but it is the same object, so it is
        // complete when writeTree runs.
        writeTree(assets, "landscape/share/newyearTree", 64, 64, treeRegions, newyearTree(treeRegions));
        String[][] objects = {{"landscape/share/snowman", "snowman"},
                {"landscape/town/angel", "angel"}, {"landscape/foreground/burdocks", "burdocks"}};
        for (String[] o : objects) {
            List<Region> r = new ArrayList<>();
            writeTree(assets, o[0], 64, 64, r, object(o[1], TREE, r));
        }
        // the foreground plants are a season book of their own: a page per season
        for (String season : SEASONS) {
            List<Region> r = new ArrayList<>();
            // Every season's page holds the same burdocks tree.
            writeTree(assets, "landscape/foreground/burdocks/" + season, 64, 64, r, object("burdocks", TREE, r));
        }
        for (String dir : NATIVE_DIRS) {
            for (String season : SEASONS) {
                // Each directory and season gets a new region list, so no region is carried over
                // from one tree to the next.
                List<Region> r = new ArrayList<>();
                Node tree = season(dir, season, r);
                writeTree(assets, "landscape/" + dir + "/" + season, 512, 128, r, tree);
            }
        }
        List<String> sounds = new ArrayList<>();
        String[] names = {"wind_loop_1", "ocean_loop_1", "leaves_loop_1", "crickets_loop_1", "birds_loop_1",
                "airport_ambient_loop_1", "chimes_1_hour", "chimes_half_hour", "chimes_quarter_hour", "cuckoo_chime_1",
                "door_open-03", "door_close-03", "ambulance_honk", "ambulance_siren", "bus_applause", "bus_ouch",
                "car_honk-02", "car_honk-03", "cat-01", "cock_crow-01", "entertainer-01", "entertainer-02",
                "entertainer-03", "honk-bus", "honk-chrysler", "honk-rover", "light_switch_1", "man_laugh-01",
                "man_laugh-02", "man_laugh-03", "mario_powerup", "police_radio", "police_siren", "scissors-01",
                "sport_revv-01", "sport_revv-02", "taxi_driver-01", "taxi_driver-02", "taxi_driver-03", "crow1",
                "seagull1", "seagull2", "soccer_kick", "tarantella-01", "tarantella-02", "tarantella-03", "man_gasp-01",
                "man_gasp-02", "car_honk-01", "chimes_melody"};
        for (String name : names) {
            // Every name gets the "yolib/" prefix; the loop below turns each into
            // sound/<name>.mp3.
            sounds.add("yolib/" + name);
        }
        for (int i = 1; i <= 8; i++) {
            // The thunder and dog sounds are numbered 01 to 08.
            sounds.add(String.format("yolib/thunder-%02d", i));
            sounds.add(String.format("yolib/dog-%02d", i));
        }
        for (int i = 1; i <= 6; i++) {
            sounds.add(String.format("yolib/woman_laugh-%02d", i));
        }
        // numbered by word (NameUtil.nameOf): the carriage's baby 1 to 10, the milk lorry's moo and the hippie van 1 to 4
        String[] words = {"one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten"};
        for (int i = 0; i < words.length; i++) {
            sounds.add("yolib/baby-" + words[i]);
            // baby runs from "one" to "ten", while moo and hippi stop after "four" (i < 4).
            if (i < 4) {
                sounds.add("yolib/moo-" + words[i]);
                sounds.add("yolib/hippi-" + words[i]);
            }
        }
        for (String name : new String[]{"train/train_steam", "train/train_horn_01", "train/diesel_horn"}) {
            sounds.add(name);
        }
        // Every sound file gets the same bytes.
        for (String sound : sounds) {
            write(new File(assets, "sound/" + sound + ".mp3"), silentMp3());
        }
        // The town actors and trains build their own shelves, so they don't depend on the lists
        // above.
        writeTownActors(assets);
        writeTrains(assets);
        write(new File(assets, "sound/train/wheel_knock.mp3"), silentMp3());
        write(new File(assets, "sound/train/steam_engine_loop.ogg"), silentMp3());
        write(new File(assets, "sound/train/diesel_engine_loop.ogg"), silentMp3());
        write(new File(assets, "sound/yolib/rain_universal1.ogg"), silentMp3());
    }

    static void writeAtlas(File assets, String path, int width, int height, List<Region> regions) throws IOException {
        // The image and its table share one base path and differ only in extension.
        write(new File(assets, path + ".png"), png(width, height, regions));
        write(new File(assets, path + ".bin"), atlasTable(regions));
    }

    static void writeTree(File assets, String path, int width, int height, List<Region> regions, Node root) throws IOException {
        write(new File(assets, path + ".png"), png(width, height, regions));
        write(new File(assets, path + ".bin"), treeTable(root));
    }

    static void write(File file, byte[] bytes) throws IOException {
        // mkdirs creates missing parent directories and its result is ignored. FileOutputStream
        // replaces an existing file, and try-with-resources closes it even if the write fails.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
