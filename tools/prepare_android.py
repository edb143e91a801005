#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class paths and links
the app's and the AARs' resources with Debian's aapt against framework-res.apk.

usage: prepare_android.py <target dir> <framework-res.apk>

- target/aar/main/*.aar: classes.jar and libs/*.jar unpacked into target/classes;
  target/aar/test/*.aar: into target/test-classes.
- Their res/ folders, made acceptable to aapt v1 (API 29), are linked with src/main/res into
  target/resources.ap_, and an R.java per library package goes to target/generated-sources/aapt.
  The app's own R stays the committed src/main/java/com/taltevo/guard/R.java.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = "com.taltevo.guard"


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.namelist():
                        # Kotlin finds top-level functions through META-INF/*.kotlin_module.
                        if not entry.endswith(("/", "module-info.class", "MANIFEST.MF")):
                            jar.extract(entry, dest)


def fix_values(text):
    # API 31's android:lStar is unknown to framework-res 29: keep androidx.core's R field by a local attr.
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    # aapt v1 rejects the short <id name="x"/> form.
    return re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)


def unpack_res(aar, dest):
    """Extracts res/ (without folders for API 31 and up) and returns the AAR's package name."""
    package = None
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "AndroidManifest.xml":
                package = re.search(r'package="([^"]+)"', z.read(name).decode()).group(1)
            if not name.startswith("res/") or name.endswith("/"):
                continue
            folder = name.split("/")[1]
            api = re.search(r"-v(\d+)$", folder)
            if api and int(api.group(1)) >= 31:
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(name)
            if folder.startswith("values"):
                data = fix_values(data.decode("utf-8")).encode("utf-8")
            with open(out, "wb") as fh:
                fh.write(data)
    return package


def unpack_all(target):
    """Unpacks every AAR once (until `mvn clean`); returns their res folders and packages."""
    res_root = os.path.join(target, "aar-res")
    listing = os.path.join(res_root, "packages.txt")
    if not os.path.exists(listing):
        os.makedirs(res_root, exist_ok=True)
        packages = []
        for kind, classes in (("main", "classes"), ("test", "test-classes")):
            folder = os.path.join(target, "aar", kind)
            for aar in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
                path = os.path.join(folder, aar)
                unpack_classes(path, os.path.join(target, classes))
                package = unpack_res(path, os.path.join(res_root, aar[:-4]))
                if package:
                    packages.append(package)
        with open(listing, "w") as fh:
            fh.write("\n".join(sorted(set(packages))))
    res_dirs = sorted(d for d in (os.path.join(res_root, n, "res") for n in os.listdir(res_root)) if os.path.isdir(d))
    with open(listing) as fh:
        return res_dirs, fh.read().split()


def main():
    target, framework = sys.argv[1], sys.argv[2]
    res_dirs, packages = unpack_all(target)
    # Linked on every build, so changes to src/main/res are always picked up.
    gen = os.path.join(target, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-I", framework, "-S", "src/main/res"]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))


if __name__ == "__main__":
    main()
