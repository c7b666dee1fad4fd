#!/usr/bin/env python3
"""Run by the build at generate-sources: puts the classes of each AAR listed in target/aars.txt
into target/classes and links the app's resources with theirs through Debian's aapt, which
writes R.java for the app and each library package, and target/resources.ap_ for Robolectric."""
import os, re, shutil, subprocess, zipfile, io

TARGET = "target"
CLASSES = os.path.join(TARGET, "classes")
RES = os.path.join(TARGET, "aar-res")
SIGNATURE = re.compile(r"META-INF/.*\.(SF|RSA|DSA|EC)$")


def unzip_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if not name.endswith("/") and not SIGNATURE.match(name):
                jar.extract(name, CLASSES)


def fixed(path, text):
    """Rewrites the three forms of newer AAR resources that aapt v1 rejects."""
    if os.sep + "values" in path:
        text = re.sub(r'<id name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', text)
        return re.sub(r'<attr [^>]*name="android:[^>]*>',
                      lambda m: re.sub(r'\s*format="[^"]*"', "", m.group(0)), text)
    return text.replace('"@id/', '"@+id/')


def main():
    with open(os.path.join(TARGET, "aars.txt")) as f:
        aars = [p for p in f.read().strip().split(os.pathsep) if p]
    shutil.rmtree(RES, ignore_errors=True)
    os.makedirs(CLASSES, exist_ok=True)
    packages, res_dirs = [], []
    for n, aar in enumerate(aars):
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for name in names:
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    unzip_jar(z.read(name))
            res = [x for x in names if x.startswith("res/") and not x.endswith("/")]
            if not res:
                continue
            manifest = z.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            out = os.path.join(RES, str(n))
            for name in res:
                path = os.path.join(out, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                data = z.read(name)
                if name.endswith(".xml"):
                    data = fixed(path, data.decode()).encode()
                with open(path, "wb") as f:
                    f.write(data)
            res_dirs.append(os.path.join(out, "res"))
    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "--extra-packages", ":".join(sorted(set(packages))),
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk",
            "-J", gen, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(cmd, check=True)


main()
