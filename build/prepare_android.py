#!/usr/bin/env python3
"""Does for Maven what the Android build would: puts the AARs' classes on the class path, links the
app's and the libraries' resources with Debian's aapt, writes the R classes of the app and of each
library package, and tells Robolectric where the linked resources are.

Usage: prepare_android.py <target dir> <local maven repository>
"""
import glob
import io
import os
import re
import subprocess
import sys
import zipfile

TARGET, M2 = sys.argv[1], sys.argv[2]
BASE = os.path.dirname(os.path.abspath(TARGET))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID_ALL = os.path.join(M2, "org/robolectric/android-all/15-robolectric-14663667-2/"
                               "android-all-15-robolectric-14663667-2.jar")
APP_PACKAGE = "com.synerel.two_d_admin"
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(BASE, "src/main/res")
LIB_RES = os.path.join(TARGET, "lib-res")
GEN = os.path.join(TARGET, "generated-sources/r")


def aars(kind):
    return sorted(glob.glob(os.path.join(TARGET, "aar", kind, "*.aar")))


def unpack_classes(aar_files, out):
    """Each AAR's classes.jar and libs/*.jar into out; service files are merged, not overwritten."""
    services = {}
    for aar in aar_files:
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                        for entry in jar.namelist():
                            if entry.endswith("/") or entry.upper().startswith("META-INF/MANIFEST"):
                                continue
                            if entry.startswith("META-INF/services/"):
                                services.setdefault(entry, []).append(jar.read(entry))
                                continue
                            dest = os.path.join(out, entry)
                            os.makedirs(os.path.dirname(dest), exist_ok=True)
                            with open(dest, "wb") as f:
                                f.write(jar.read(entry))
    for entry, parts in services.items():
        dest = os.path.join(out, entry)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        with open(dest, "wb") as f:
            f.write(b"\n".join(p.rstrip(b"\n") for p in parts) + b"\n")


def rewrite_value_file(text, macros):
    """aapt2-only syntax in values files, written the way aapt v1 reads it."""
    text = re.sub(r"<macro\b[^>]*>.*?</macro>\s*", "", text, flags=re.S)
    text = re.sub(r"<id\b([^>]*?)/>", r'<item type="id"\1/>', text)
    text = re.sub(r"<id\b([^>]*)>(.*?)</id>", r'<item type="id"\1>\2</item>', text, flags=re.S)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r"<dimen\b([^>]*)>(\s*[-\d.]+%p?\s*)</dimen>", r'<item type="dimen"\1>\2</item>', text)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    return re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)


def unpack_res(aar_files):
    """Library res rewritten for aapt v1; returns [(package, R.txt lines)] of the libraries."""
    libs, macros, files = [], {}, []
    for aar in aar_files:
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            if "R.txt" in names:
                package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1)
                libs.append((package.decode(), z.read("R.txt").decode().splitlines()))
            for name in names:
                if name.startswith("res/") and not name.endswith("/"):
                    data = z.read(name)
                    files.append((os.path.basename(aar)[:-4], name, data))
                    if name.endswith(".xml") and b"<macro" in data:
                        for key, value in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', data.decode(), re.S):
                            macros[key] = value.strip()
    for lib, name, data in files:
        dest = os.path.join(LIB_RES, lib, name)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        if name.endswith(".xml"):
            text = data.decode("utf-8")
            if name.split("/")[1].startswith("values"):
                text = rewrite_value_file(text, macros)
            else:
                text = re.sub(r'"@id/', '"@+id/', inline_macros(text, macros))
            data = text.encode("utf-8")
        with open(dest, "wb") as f:
            f.write(data)
    return libs


def res_dirs():
    return [APP_RES] + sorted(glob.glob(os.path.join(LIB_RES, "*", "res")))


def framework_extras():
    """An apk declaring the android resources newer than framework-res.apk (API 29) that the
    resources name, at their real ids read from android-all."""
    wanted = set()
    for d in res_dirs():
        for path in glob.glob(os.path.join(d, "**", "*.xml"), recursive=True):
            text = open(path, encoding="utf-8").read()
            wanted.update(re.findall(r"[@?]android:(\w+)/(\w+)", text))
            wanted.update(("attr", a) for a in re.findall(r"\?android:(\w+)\b(?!/)", text))
            wanted.update(("attr", a) for a in re.findall(r"\bandroid:(\w+)=", text))
            wanted.update(("attr", a) for a in re.findall(r'name="android:(\w+)"', text))
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    have = set(re.findall(r"spec resource 0x\w+ android:(\w+)/(\w+):", dump))
    missing = sorted(wanted - have)
    ids = {}
    for kind in sorted({k for k, _ in missing}):
        out = subprocess.run(["javap", "-constants", "-cp", ANDROID_ALL, "android.R$" + kind],
                             capture_output=True, text=True).stdout
        for name, value in re.findall(r"int (\w+) = (-?\d+);", out):
            ids[(kind, name)] = int(value)
    lines = []
    for kind, name in missing:
        if (kind, name) not in ids:
            continue
        lines.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ids[(kind, name)]))
        if kind == "attr":
            lines.append('<attr name="%s" format="float"/>' % name if name == "lStar" else '<attr name="%s"/>' % name)
        elif kind == "color":
            lines.append('<color name="%s">#ff808080</color>' % name)
        else:
            lines.append('<item type="%s" name="%s">0</item>' % (kind, name))
    root = os.path.join(TARGET, "framework-extras")
    os.makedirs(os.path.join(root, "res/values"), exist_ok=True)
    with open(os.path.join(root, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(root, "res/values/values.xml"), "w") as f:
        f.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))
    apk = os.path.join(root, "extras.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(root, "AndroidManifest.xml"),
                    "-S", os.path.join(root, "res"), "-I", FRAMEWORK, "-F", apk], check=True)
    return apk


def link(extras):
    os.makedirs(GEN, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", extras, "-I", FRAMEWORK, "-J", GEN,
           "-F", os.path.join(TARGET, "app.apk"), "--output-text-symbols", TARGET]
    for d in res_dirs():
        cmd += ["-S", d]
    run = subprocess.run(cmd, capture_output=True, text=True)
    if run.returncode != 0:
        # aapt warns on every use of the extras' ids; only its errors are worth showing
        sys.exit("\n".join(l for l in run.stderr.splitlines() if "ResourceType W" not in l))


def library_r_classes(libs):
    """R of each library package: the fields its R.txt names, at the ids the link gave them."""
    linked = {}
    for line in open(os.path.join(TARGET, "R.txt")):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        linked[(rtype, name)] = (kind, value)
    fields = {}
    for package, lines in libs:
        if package == APP_PACKAGE:
            continue
        for line in lines:
            _, rtype, name = line.split(" ", 3)[:3]
            if (rtype, name) in linked:
                fields.setdefault(package, {}).setdefault(rtype, {})[name] = linked[(rtype, name)]
    for package, types in fields.items():
        out = ["package %s;" % package, "", "public final class R {"]
        for rtype in sorted(types):
            out.append("  public static final class %s {" % rtype)
            for name, (kind, value) in sorted(types[rtype].items()):
                if kind == "int[]":
                    out.append("    public static final int[] %s = %s;" % (name, value))
                else:
                    out.append("    public static final int %s = %s;" % (name, value))
            out.append("  }")
        out.append("}")
        path = os.path.join(GEN, package.replace(".", "/"), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("\n".join(out) + "\n")


def robolectric_config():
    path = os.path.join(TARGET, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, os.path.join(TARGET, "app.apk"), APP_PACKAGE))


def main():
    stamp = os.path.join(TARGET, "aar/.unpacked")
    if not os.path.exists(stamp):
        main_aars = aars("main")
        main_names = {os.path.basename(a) for a in main_aars}
        unpack_classes(main_aars, os.path.join(TARGET, "classes"))
        unpack_classes([a for a in aars("test") if os.path.basename(a) not in main_names],
                       os.path.join(TARGET, "test-classes"))
        libs = unpack_res(main_aars)
        with open(os.path.join(TARGET, "aar/libs.txt"), "w") as f:
            for package, lines in libs:
                f.write("%s\n%s\n" % (package, "\t".join(lines)))
        with open(stamp, "w") as f:
            f.write("done\n")
    libs = []
    with open(os.path.join(TARGET, "aar/libs.txt")) as f:
        rows = f.read().split("\n")
        for i in range(0, len(rows) - 1, 2):
            libs.append((rows[i], [l for l in rows[i + 1].split("\t") if l]))
    apk = os.path.join(TARGET, "app.apk")
    sources = [MANIFEST] + glob.glob(os.path.join(APP_RES, "**", "*"), recursive=True)
    if not os.path.exists(apk) or max(map(os.path.getmtime, sources)) > os.path.getmtime(apk):
        link(framework_extras())
        library_r_classes(libs)
    robolectric_config()


main()
