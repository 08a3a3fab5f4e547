#!/usr/bin/env python3
"""Stand-in for a Samsung Tizen TV (a device: not rebuilt, only what SdbClient talks to).

A small SDB server: ADB-style packets (24-byte little-endian header, checksum, magic; bodies of up to
4 KiB) on TCP port 26101 of the address it is given. It opens shell: and sync: streams and keeps its
state in memory: the files pushed over sync and the apps installed from them. Every answer comes from
that state.

    python3 stubs/tv.py ADDRESS [PORT]
"""
import io
import re
import socketserver
import struct
import sys
import threading
import zipfile

CNXN, OPEN, OKAY, CLSE, WRTE = (struct.unpack("<I", word)[0] for word in (b"CNXN", b"OPEN", b"OKAY", b"CLSE", b"WRTE"))
TOOLPATH = "/home/owner/share/tmp/sdk_tools"
MAXDATA = 4096  # the largest packet body this TV takes, as its connect reply says

files = {}  # path -> bytes pushed over sync
apps = set()  # ids of the installed apps
state = threading.Lock()


def read_packet(stream):
    head = stream.read(24)
    if len(head) < 24:
        return None
    command, arg0, arg1, size, checksum, magic = struct.unpack("<6I", head)
    data = stream.read(size)
    if magic != command ^ 0xFFFFFFFF or size > MAXDATA or len(data) != size or sum(data) & 0xFFFFFFFF != checksum:
        return None  # a broken packet ends the connection
    return command, arg0, arg1, data


def install(path):
    data = files.get(path)
    if data is None:
        return f"install failed: {path} not found\n"
    try:
        with zipfile.ZipFile(io.BytesIO(data)) as wgt:
            config = wgt.read("config.xml").decode()
        app_id = re.search(r'tizen:application[^>]*\bid="([^"]+)"', config).group(1)
    except (zipfile.BadZipFile, KeyError, AttributeError):
        return f"install failed: {path} is no package\n"
    apps.add(app_id)
    return f"{app_id} install_percent:100\n{app_id} install completed\n"


def shell(command, duid):
    """The output of a shell command, or None when the TV refuses it."""
    words = command.split()
    with state:
        if words == ["0", "capability"]:
            return f"sdk_toolpath:{TOOLPATH}\n"
        if words == ["0", "getduid"]:
            return duid + "\n"
        if words[:2] == ["0", "vd_appinstall"] and len(words) == 4:
            return install(words[3])
        if words[:2] == ["0", "vd_appuninstall"] and len(words) == 3:
            if words[2] not in apps:
                return f"uninstall failed: {words[2]} is not installed\n"
            apps.remove(words[2])
            return f"{words[2]} uninstall completed\n"
        if words == ["0", "vd_applist"]:
            return "".join(f"{app_id}\n" for app_id in sorted(apps)) + f"{len(apps)} apps installed\n"
    return None


class Sdb(socketserver.StreamRequestHandler):
    def send(self, command, arg0, arg1, data=b""):
        head = struct.pack("<6I", command, arg0, arg1, len(data), sum(data) & 0xFFFFFFFF, command ^ 0xFFFFFFFF)
        self.wfile.write(head + data)
        self.wfile.flush()

    def handle(self):
        syncs = {}  # the client's id of an open sync stream -> [our id, unread bytes, path, file data]
        next_id = 1
        while packet := read_packet(self.rfile):
            command, arg0, arg1, data = packet
            if command == CNXN:
                self.send(CNXN, 0x01000000, MAXDATA, b"device::tv\0")
            elif command == OPEN:
                service = data.rstrip(b"\0").decode()
                output = shell(service[6:], self.server.duid) if service.startswith("shell:") else None
                if service == "sync:":
                    syncs[arg0] = [next_id, bytearray(), None, None]
                    self.send(OKAY, next_id, arg0)
                elif output is None:
                    self.send(CLSE, 0, arg0)
                else:
                    self.send(OKAY, next_id, arg0)
                    self.send(WRTE, next_id, arg0, output.encode())
                    self.send(CLSE, next_id, arg0)
                next_id += 1
            elif command == WRTE and arg0 in syncs:
                self.send(OKAY, syncs[arg0][0], arg0)
                syncs[arg0][1] += data
                self.sync(arg0, syncs)
            elif command == CLSE:
                syncs.pop(arg0, None)

    def status(self, local, remote, reason=""):
        """Sends a sync status: OKAY, or FAIL with its reason."""
        body = reason.encode()
        self.send(WRTE, local, remote, (b"FAIL" if reason else b"OKAY") + struct.pack("<I", len(body)) + body)

    def sync(self, remote, syncs):
        """Handles the whole sync requests received so far: SEND path,mode; DATA...; DONE; QUIT."""
        stream = syncs[remote]
        local, buf = stream[0], stream[1]
        while len(buf) >= 8:
            kind, size = buf[:4].decode("ascii", "replace"), struct.unpack("<I", buf[4:8])[0]
            body_size = size if kind in ("SEND", "DATA") else 0
            if len(buf) < 8 + body_size:
                return
            body = bytes(buf[8:8 + body_size])
            del buf[:8 + body_size]
            if kind == "SEND":
                stream[2], stream[3] = body.decode().rsplit(",", 1)[0], bytearray()
            elif kind == "DATA" and stream[3] is not None:
                stream[3] += body
            elif kind == "DONE" and stream[2] is not None:
                path = stream[2]
                if path.startswith(TOOLPATH + "/"):
                    with state:
                        files[path] = bytes(stream[3])
                    self.status(local, remote)
                else:
                    self.status(local, remote, f"{path}: permission denied")
                stream[2] = stream[3] = None
            elif kind == "QUIT":
                self.send(CLSE, local, remote)
                del syncs[remote]
                return
            else:
                self.status(local, remote, f"unexpected {kind}")


class Tv(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    address = sys.argv[1]
    server = Tv((address, int(sys.argv[2]) if len(sys.argv) > 2 else 26101), Sdb)
    server.duid = "TV" + "".join(f"{int(part):02X}" for part in address.split("."))
    server.serve_forever()
