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
    public static final String[] SEASONS = {"winter", "spring", "summer", "autumn", "naked"};
    public static final String[] NATIVE_DIRS = {"village", "village2", "town", "station", "airport", "americana", "sky"};
    static final String[] DENSITIES = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
    static final String[] HORSE_TRACKS = {"walk", "walk_head_down", "turn", "head_down", "graze_left", "start_walk_left",
            "start_walk_right", "start_walk_head_down_left", "start_walk_head_down_right", "stop", "stop_head_down"};

    /** A named rectangle of an atlas or a sprite tree's texture. */
    public static final class Region {
        final String name;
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
        final Region region;
        final float x, y;
        final List<Node> children = new ArrayList<>();

        public Node(String name, Region region, float x, float y, Node... children) {
            this.name = name;
            this.region = region;
            this.x = x;
            this.y = y;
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
        FlatBufferBuilder b = new FlatBufferBuilder();
        int[] items = new int[regions.size()];
        for (int i = 0; i < items.length; i++) {
            Region r = regions.get(i);
            int key = b.createString(String.valueOf(r.x));
            int value = b.createString(String.valueOf(r.y));
            int name = b.createString(r.name);
            int prefix = b.createString(String.valueOf(r.w));
            int suffix = b.createString(String.valueOf(r.h));
            b.startObject(7);
            b.addOffset(0, key, 0);
            b.addOffset(1, value, 0);
            b.addOffset(2, name, 0);
            b.addOffset(3, prefix, 0);
            b.addOffset(4, suffix, 0);
            items[i] = b.endObject();
        }
        int vector = b.createVectorOfTables(items);
        b.startObject(4);
        b.addOffset(3, vector, 0);
        b.finish(b.endObject());
        return b.sizedByteArray();
    }

    /** A sprite tree table: a dob's name (slot 2), children (8), region (9) and transform (10). */
    public static byte[] treeTable(Node root) {
        FlatBufferBuilder b = new FlatBufferBuilder();
        b.finish(node(b, root));
        return b.sizedByteArray();
    }

    private static int node(FlatBufferBuilder b, Node n) {
        int[] kids = new int[n.children.size()];
        for (int i = 0; i < kids.length; i++) {
            kids[i] = node(b, n.children.get(i));
        }
        int name = b.createString(n.name);
        int meta = n.region == null ? 0 : props(b, String.valueOf(n.region.x), String.valueOf(n.region.y),
                String.valueOf(n.region.w), String.valueOf(n.region.h));
        int entry = b.createVectorOfTables(new int[]{props(b, String.valueOf(n.x), String.valueOf(n.y), "1", "1")});
        int children = kids.length == 0 ? 0 : b.createVectorOfTables(kids);
        b.startObject(12);
        b.addOffset(2, name, 0);
        b.addOffset(8, children, 0);
        b.addOffset(9, meta, 0);
        b.addOffset(10, entry, 0);
        return b.endObject();
    }

    private static int props(FlatBufferBuilder b, String... values) {
        int[] offsets = new int[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = b.createString(values[i]);
        }
        b.startObject(4);
        for (int i = 0; i < 4; i++) {
            b.addOffset(i, offsets[i], 0);
        }
        return b.endObject();
    }

    public static ByteBuffer buffer(byte[] bytes) {
        return ByteBuffer.wrap(bytes);
    }

    // --- images and sounds

    public static byte[] png(int width, int height, List<Region> regions) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (Region r : regions) {
            g.setColor(r.color);
            g.fillRect(r.x, r.y, r.w, r.h);
        }
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** One MPEG-1 layer III frame of silence (128 kbit/s, 44.1 kHz). */
    public static byte[] silentMp3() {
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
        List<Region> r = new ArrayList<>();
        r.add(new Region("glow", 0, 0, 128, 128, new Color(255, 250, 220, 120)));
        r.add(new Region("crown", 128, 0, 128, 128, new Color(255, 240, 180, 160)));
        r.add(new Region("moon_back", 256, 0, 64, 64, WHITE));
        for (int i = 0; i < 16; i++) {
            r.add(new Region(String.format("moon_phase_%02d", i), (i % 8) * 64, 128 + (i / 8) * 64, 64, 64, WHITE));
        }
        for (int i = 1; i <= 4; i++) {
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
            r.add(new Region("Puff" + i, 144 + (i - 1) * 32, 0, 32, 32, GREY));
        }
        for (int i = 1; i <= 4; i++) {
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
                r.add(new Region(track + "/" + f, (i % 8) * 64, (i / 8) * 48, 60, 44, color));
                i++;
            }
        }
        return r;
    }

    /** Aircraft symbols: the airplane and the balloon with its parts. */
    public static Node aircrafts(List<Region> regions) {
        Region plane = add(regions, new Region("airplane", 0, 0, 64, 16, DARK));
        Region envelope = add(regions, new Region("envelope", 64, 0, 48, 60, new Color(200, 60, 60)));
        Region fire = add(regions, new Region("fire", 112, 0, 8, 12, new Color(255, 160, 40)));
        Region basket = add(regions, new Region("basket", 120, 0, 12, 10, HOUSE));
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
        Color ground = "winter".equals(season) ? new Color(235, 240, 245) : GROUND;
        Region groundRegion = add(regions, new Region("ground", 0, 0, 250, 100, ground));
        Region tree = add(regions, new Region("tree", 250, 0, 40, 100, TREE));
        Region house = add(regions, new Region("house", 300, 0, 80, 60, HOUSE));
        Node groundNode = new Node("ground_mc", null, 0, 0,
                new Node("ground", groundRegion, 0, 600), new Node("ground2", groundRegion, 250, 600),
                new Node("ground3", groundRegion, 500, 600), new Node("ground4", groundRegion, 750, 600));
        Node trees = new Node("trees_mc", null, 0, 0, new Node("tree1", tree, 120, 520), new Node("tree2", tree, 820, 510));
        Node houseNode = new Node("house_mc", null, 430, 560, new Node("body", house, 0, 0));
        return new Node("root", null, 0, 0,
                new Node("distantFence_mc", null, 0, 0),
                groundNode,
                new Node("decor_mc", null, 0, 0),
                new Node("singleTreeContainer_mc", null, 0, 0),
                houseNode,
                trees,
                new Node("garland_mc", null, 0, 0));
    }

    /** A small object of its own tree (snowman, new year tree, angel, burdocks). */
    public static Node object(String name, Color color, List<Region> regions) {
        Region body = add(regions, new Region(name, 0, 0, 40, 60, color));
        return new Node("root", null, 0, 0, new Node(name, null, 0, 0, new Node("body", body, -20, -60)));
    }

    private static Region add(List<Region> regions, Region region) {
        regions.add(region);
        return region;
    }

    // --- writing

    public static void main(String[] args) throws IOException {
        File assets = new File(args.length > 0 ? args[0] : "src/main/assets");
        writeAtlas(assets, "landscape/sky/sky", 512, 512, skyRegions());
        writeAtlas(assets, "landscape/sky/lightening", 256, 256, lighteningRegions());
        for (String texture : new String[]{"overcast", "rainbow", "star", "snow", "rain"}) {
            List<Region> r = new ArrayList<>();
            r.add(new Region(texture, 0, 0, 64, 64, "overcast".equals(texture) ? GREY : WHITE));
            write(new File(assets, "landscape/sky/" + texture + ".png"), png(64, 64, r));
        }
        writeAtlas(assets, "landscape/share/share", 256, 128, shareRegions());
        for (String density : DENSITIES) {
            writeAtlas(assets, "landscape/share/animal/" + density + "/horse", 512, 256, animalRegions(new Color(120, 80, 50)));
            writeAtlas(assets, "landscape/share/animal/" + density + "/cow", 512, 256, animalRegions(new Color(230, 230, 230)));
        }
        List<Region> aircraftRegions = new ArrayList<>();
        Node aircrafts = aircrafts(aircraftRegions);
        writeTree(assets, "landscape/share/aircrafts", 256, 64, aircraftRegions, aircrafts);
        String[][] objects = {{"landscape/share/snowman", "snowman"}, {"landscape/share/newyearTree", "NewyearTreeSymbol"},
                {"landscape/town/angel", "angel"}, {"landscape/foreground/burdocks", "burdocks"}};
        for (String[] o : objects) {
            List<Region> r = new ArrayList<>();
            writeTree(assets, o[0], 64, 64, r, object(o[1], TREE, r));
        }
        // the foreground plants are a season book of their own: a page per season
        for (String season : SEASONS) {
            List<Region> r = new ArrayList<>();
            writeTree(assets, "landscape/foreground/burdocks/" + season, 64, 64, r, object("burdocks", TREE, r));
        }
        for (String dir : NATIVE_DIRS) {
            for (String season : SEASONS) {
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
                "sport_revv-01", "sport_revv-02", "taxi_driver-01", "taxi_driver-02", "taxi_driver-03", "crow-01",
                "crow-02", "seagull-01", "seagull-02"};
        for (String name : names) {
            sounds.add("yolib/" + name);
        }
        for (int i = 1; i <= 8; i++) {
            sounds.add(String.format("yolib/thunder-%02d", i));
            sounds.add(String.format("yolib/dog-%02d", i));
            sounds.add(String.format("yolib/hippi-%02d", i));
            sounds.add(String.format("yolib/moo-%02d", i));
        }
        for (String word : new String[]{"one", "two", "three", "four", "five"}) {
            sounds.add("yolib/baby-" + word);
        }
        for (String name : new String[]{"train/train_steam", "train/train_horn_01", "train/diesel_horn"}) {
            sounds.add(name);
        }
        for (String sound : sounds) {
            write(new File(assets, "sound/" + sound + ".mp3"), silentMp3());
        }
        write(new File(assets, "sound/train/wheel_knock.mp3"), silentMp3());
        write(new File(assets, "sound/train/steam_engine_loop.ogg"), silentMp3());
        write(new File(assets, "sound/train/diesel_engine_loop.ogg"), silentMp3());
    }

    static void writeAtlas(File assets, String path, int width, int height, List<Region> regions) throws IOException {
        write(new File(assets, path + ".png"), png(width, height, regions));
        write(new File(assets, path + ".bin"), atlasTable(regions));
    }

    static void writeTree(File assets, String path, int width, int height, List<Region> regions, Node root) throws IOException {
        write(new File(assets, path + ".png"), png(width, height, regions));
        write(new File(assets, path + ".bin"), treeTable(root));
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
