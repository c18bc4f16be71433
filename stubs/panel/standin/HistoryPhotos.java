// Part of the stand-in alarm panel (StandInPanel): its event history, read page by page (810 asks for
// the first page of all, system or one area's events, 811 for the next), and its photos: a capture
// from an RF camera (110), the images attached to a history event (111 the first, 115 the one of a
// given number). Images are the JPEG files named in the data file, beside it; each is sent as
// progress parts and then its Base64 data.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

class HistoryPhotos {
    private final JsonObject data;
    private final JsonObject state;
    private final Path dir;
    /** The events of the last 810 request and how many of them were sent. */
    private final List<JsonObject> selection = new ArrayList<>();
    private int sent;
    /** The history event whose images are being asked for (111). */
    private JsonObject event;

    HistoryPhotos(JsonObject data, Path dir) {
        this.data = data;
        this.state = data.getAsJsonObject("config");
        this.dir = dir;
    }

    /** Answers the history and photo commands; false for any other request. */
    boolean answer(JsonObject request, OutputStream out) throws IOException {
        if (!request.has("code")) return false;
        String arg1 = request.get("arg1").getAsString();
        String arg2 = request.get("arg2").getAsString();
        switch (request.get("code").getAsInt()) {
            case 810:
                select(arg1);
                page(out, "810", Integer.parseInt(arg2));
                return true;
            case 811:
                page(out, "811", Integer.parseInt(arg1));
                return true;
            case 110:
                JsonObject camera = StandInPanel.find(state.getAsJsonArray("rf_dev"), Integer.parseInt(arg1));
                JsonElement file = data.getAsJsonObject("captures").get(arg1);
                boolean ready = camera != null && camera.get("enabled").getAsInt() == 1 && file != null;
                image(out, "110", ready ? file.getAsString() : null, 1, null, Integer.parseInt(arg1));
                return true;
            case 111:
                event = StandInPanel.find(data.getAsJsonArray("history"), Integer.parseInt(arg1));
                image(out, "111", file(1), 1, Integer.parseInt(arg1), null);
                return true;
            case 115:
                int number = Integer.parseInt(arg1);
                image(out, "115", file(number), number, event == null ? null : event.get("index").getAsInt(), null);
                return true;
            default:
                return false;
        }
    }

    /** "C": every event; "S": the system's (no area); a number: the events of that area. */
    private void select(String which) {
        selection.clear();
        sent = 0;
        String area = null;
        if (!which.equals("C") && !which.equals("S")) {
            JsonObject partition = StandInPanel.find(state.getAsJsonArray("partitions"), Integer.parseInt(which));
            area = partition == null ? "" : partition.get("desc").getAsString();
        }
        for (JsonElement element : data.getAsJsonArray("history")) {
            JsonObject entry = element.getAsJsonObject();
            String par1 = entry.has("par1") ? entry.get("par1").getAsString() : "";
            if (which.equals("C") || (which.equals("S") && par1.isEmpty()) || par1.equals(area)) selection.add(entry);
        }
    }

    /** Sends the next events of the selection, at most size; the images' files stay here. */
    private void page(OutputStream out, String cmd, int size) throws IOException {
        JsonArray history = new JsonArray();
        for (; sent < selection.size() && history.size() < size; sent++) {
            JsonObject entry = selection.get(sent).deepCopy();
            JsonElement images = entry.remove("images");
            if (images != null) {
                JsonObject attachment = new JsonObject();
                attachment.addProperty("image_count", images.getAsJsonArray().size());
                entry.add("attachment", attachment);
            }
            history.add(entry);
        }
        JsonObject answer = StandInPanel.result(StandInPanel.RES_OK, cmd);
        answer.add("history", history);
        StandInPanel.send(out, answer);
    }

    /** The file of the selected event's image number (1 is the first), or null. */
    private String file(int number) {
        if (event == null || !event.has("images")) return null;
        JsonArray images = event.getAsJsonArray("images");
        return number >= 1 && number <= images.size() ? images.get(number - 1).getAsString() : null;
    }

    /** Sends the progress of the transfer, then the image; a missing image ends with a failed result. */
    private void image(OutputStream out, String cmd, String file, int number, Integer event, Integer camera) throws IOException {
        if (file == null) {
            StandInPanel.send(out, StandInPanel.result("1", cmd));
            return;
        }
        String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve(file)));
        for (int prog = 25; prog < 100; prog += 25) {
            pause();
            JsonObject part = new JsonObject();
            part.addProperty("prog", prog);
            JsonObject message = new JsonObject();
            message.add("image", part);
            StandInPanel.send(out, message);
        }
        pause();
        JsonObject image = new JsonObject();
        image.addProperty("prog", 100);
        image.addProperty("id_img", number);
        if (event != null) image.addProperty("id_his", event);
        if (camera != null) image.addProperty("id_sens", camera);
        image.addProperty("data", base64);
        JsonObject answer = StandInPanel.result(StandInPanel.RES_OK, cmd);
        answer.add("image", image);
        StandInPanel.send(out, answer);
    }

    /** A photo takes the panel a while to send: each part comes after a short pause. */
    private static void pause() {
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
