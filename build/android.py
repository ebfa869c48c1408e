#!/usr/bin/env python3
"""Android build steps Maven lacks, run in generate-sources: unpacks the AARs that
maven-dependency-plugin copied into target/aars (test-only ones from target/test-aars)
onto the class path, rewrites their res/ into the syntax Debian's aapt 1 reads, links
all resources with aapt into R.java and the resource APK, and writes the
test_config.properties that Robolectric reads."""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.caltato.apkbuild"
LIB_PACKAGE = "happy.newyear.lib"


def unpack(aar, dest, classes):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(T, "aar", name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
    return out


def package_of(aar_dir):
    manifest = open(os.path.join(aar_dir, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def reads_own_r(aar_dir, pkg):
    jar = os.path.join(aar_dir, "classes.jar")
    if not os.path.exists(jar):
        return False
    needle = (pkg.replace(".", "/") + "/R$").encode()
    with zipfile.ZipFile(jar) as z:
        return any(needle in z.read(n) for n in z.namelist() if n.endswith(".class"))


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def rewrite_res(res):
    """aapt 1 knows none of the aapt2-era syntax these AARs use, nor API 30+ names."""
    for folder in os.listdir(res):
        if api_level(folder) >= 31:
            shutil.rmtree(os.path.join(res, folder))
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    macros, fractions = {}, set()
    for f in files:
        text = open(f, encoding="utf-8").read()
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
        fractions.update(re.findall(r'<dimen name="([^"]+)">[\d.]+%</dimen>', text))
    for f in files:
        text = open(f, encoding="utf-8").read()
        new = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
        new = re.sub(r"\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", new)
        new = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
        new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', new)
        new = re.sub(r"@dimen/(\w+)", lambda m: ("@fraction/" if m.group(1) in fractions else "@dimen/") + m.group(1), new)
        new = re.sub(r'\s*android:lStar="[^"]*"', "", new)
        new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
        new = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", new)
        if not os.path.basename(os.path.dirname(f)).startswith("values"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def main():
    classes = os.path.join(T, "classes")
    test_classes = os.path.join(T, "test-classes")
    stamp = os.path.join(T, "aar", ".unpacked")
    main_aars = sorted(glob.glob(os.path.join(T, "aars", "*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(T, "test-aars", "*.aar"))) if os.path.basename(a) not in names]
    if not os.path.exists(stamp):
        for aar in main_aars:
            rewrite_res_dir = os.path.join(unpack(aar, T, classes), "res")
            if os.path.isdir(rewrite_res_dir):
                rewrite_res(rewrite_res_dir)
        for aar in test_aars:
            unpack(aar, T, test_classes)
        open(stamp, "w").close()
    aar_dirs = [os.path.join(T, "aar", os.path.basename(a)[:-4]) for a in main_aars]
    extra = [LIB_PACKAGE] + sorted({package_of(d) for d in aar_dirs if reads_own_r(d, package_of(d))})
    res_dirs = [os.path.join(ROOT, "src", "main", "res")] + [os.path.join(d, "res") for d in aar_dirs if os.path.isdir(os.path.join(d, "res"))]
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(T, "resources.ap_")
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-J", gen, "-F", apk,
           "-A", os.path.join(ROOT, "src", "main", "assets"),
           "--extra-packages", ":".join(extra)]
    for r in res_dirs:
        cmd += ["-S", r]
    subprocess.run(cmd, check=True)
    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    sys.exit(main())
