#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (there is no Android Gradle plugin here).

Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes,
resources beside them), rewrites the few AAPT2-only constructs that Debian's aapt v1 rejects, makes
R.java for the app and each library with aapt, writes Robolectric's test_config.properties, and
makes the self-signed certificate that the stand-in database server (stubs/standin) presents for
the host names in stubs/hosts. Argument: the key store password.
"""
import glob, os, re, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
classes = os.path.join(target, "classes")
password = sys.argv[1]


def unpack(aar):
    out = os.path.join(target, "aar", os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes)
        fix_resources(os.path.join(out, "res"))
    return out


def fix_resources(res):
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
        else:
            fixed = text.replace('"@id/', '"@+id/')
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def package_of(folder):
    with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


libraries = [unpack(aar) for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar")))]
with_res = [lib for lib in libraries if glob.glob(os.path.join(lib, "res", "*", "*"))]
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-S", os.path.join(root, "src", "main", "res")]
for lib in with_res:
    command += ["-S", os.path.join(lib, "res")]
command += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", r_dir,
            "--extra-packages", ":".join(sorted({package_of(lib) for lib in with_res})),
            "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=kg.chips.luckychat\n"
            % (manifest, os.path.join(target, "resources.ap_")))

store, trust, cert = (os.path.join(target, n) for n in ("database.p12", "trust.p12", "database.cer"))
if not os.path.exists(trust):
    with open(os.path.join(root, "stubs", "hosts")) as f:
        names = f.read().split()[1:]
    san = ",".join(["dns:" + n for n in names] + ["ip:127.0.0.1"])
    options = ["-storetype", "PKCS12", "-storepass", password, "-alias", "database"]
    subprocess.run(["keytool", "-genkeypair"] + options + ["-keystore", store, "-keyalg", "RSA", "-keysize", "2048",
                              "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=" + san], check=True)
    subprocess.run(["keytool", "-exportcert"] + options + ["-keystore", store, "-file", cert], check=True)
    subprocess.run(["keytool", "-importcert", "-noprompt"] + options + ["-keystore", trust, "-file", cert], check=True)
