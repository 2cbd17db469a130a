// Stand-in for Minecraft's ServerList: the saved servers of servers.dat (NBT, uncompressed) in the
// game directory: a "servers" list of compounds with name, ip and a Base64 PNG icon, loaded and saved.
package net.minecraft.client.multiplayer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerList {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerList.class);

    private final Minecraft minecraft;
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void load() {
        servers.clear();
        try {
            CompoundTag root = NbtIo.read(file());
            if (root == null) return;
            ListTag list = root.getListOrEmpty("servers");
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompoundOrEmpty(i);
                // Only name, ip and icon are kept here; the game also reads each entry's
                // acceptTextures and hidden fields.
                ServerData data = new ServerData(entry.getStringOr("name", ""), entry.getStringOr("ip", ""), ServerData.Type.OTHER);
                String icon = entry.getStringOr("icon", "");
                if (!icon.isEmpty()) data.setIconBytes(Base64.getDecoder().decode(icon));
                servers.add(data);
            }
        } catch (Exception e) {
            LOGGER.error("Couldn't load server list", e);
        }
    }

    /** Writes the entries back to servers.dat, each with its name, address and icon. */
    public void save() {
        ListTag list = new ListTag();
        for (ServerData data : servers) {
            CompoundTag entry = new CompoundTag();
            entry.putString("name", data.name);
            entry.putString("ip", data.ip);
            if (data.getIconBytes() != null) entry.putString("icon", Base64.getEncoder().encodeToString(data.getIconBytes()));
            list.add(entry);
        }
        CompoundTag root = new CompoundTag();
        root.put("servers", list);
        try {
            // This stub writes servers.dat in place; the game writes a temporary file first and
            // then swaps it in.
            NbtIo.write(root, file());
        } catch (Exception e) {
            LOGGER.error("Couldn't save server list", e);
        }
    }

    public int size() {
        return servers.size();
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    private Path file() {
        return minecraft.gameDirectory.toPath().resolve("servers.dat");
    }
}
