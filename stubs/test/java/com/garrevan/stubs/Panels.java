package com.garrevan.stubs;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the platform's store of device resource packages: zips a panel definition kept in
 * {@code stubs/test/panels/<name>/} (design.xml or index.html, config.xml, condition.json,
 * resources/) together with the images of the shipped demo heater ({@code src/main/assets/virtual_heater/images})
 * into {@code {firm}_{product}_{model}_{resVer}.zip}, serves it where the app downloads a model's package
 * ({@code /app/resource/{modelId}/{resVer}}) and lists the appliance with those fields in {@code /app/devices}.
 */
public final class Panels {
    public static final String IMAGES = "src/main/assets/virtual_heater/images";

    private Panels() {
    }

    /** Serves the panel definition {@code name} as the resource package of the appliance did (null: of the model only). */
    public static byte[] serve(HttpPlatform http, String did, String name, String modelId, String firm, String product,
            String model, String resVer) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            add(zip, new File("stubs/test/panels/" + name), "");
            add(zip, new File(IMAGES), "images/");
        }
        byte[] bytes = out.toByteArray();
        http.putFile("/v2.0/app/resource/" + modelId + "/" + resVer, firm + "_" + product + "_" + model + "_" + resVer + ".zip", bytes);
        if (did != null) {
            http.deviceInfo(did).put("modelId", modelId).put("firm", firm).put("product", product).put("resVer", resVer);
        }
        return bytes;
    }

    private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("no panel definition at " + dir);
        }
        for (File f : files) {
            if (f.isDirectory()) {
                add(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }
}
