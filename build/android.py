#!/usr/bin/env python3
"""Builds B ONE's Android side for Maven (generate-sources): unpacks the AARs that
maven-dependency-plugin copied to target/aar, compiles src/main/res with the libraries' res through
Debian's aapt against the API-29 framework-res, writes the library R classes, checks that the built
ids are the ones R.java holds, and writes Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_AARS = ("monitor-", "espresso-idling-resource-")
root = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(root, "target")
work = os.path.join(target, "android")
gen = os.path.join(target, "generated-sources", "aapt")


def run(*args):
    result = subprocess.run(args, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("failed: %s\n%s%s" % (" ".join(args), result.stdout, result.stderr))
    return result.stdout


def unpack():
    """Each AAR's res and manifest stay in work/lib; its classes go where javac and Surefire look."""
    libraries = []
    for aar in sorted(glob.glob(os.path.join(target, "aar", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        lib = os.path.join(work, "lib", name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(lib)
        classes = os.path.join(target, "test-classes" if name.startswith(TEST_AARS) else "classes")
        for jar in [os.path.join(lib, "classes.jar")] + glob.glob(os.path.join(lib, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
        if not name.startswith(TEST_AARS):
            libraries.append(lib)
    return libraries


def rewrite(res):
    """The five rewrites that aapt 1 needs before it accepts the libraries' newer res."""
    macros = {}
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        before = text
        for name, value in macros.items():
            text = text.replace("@macro/" + name, value)
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
            text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
            text = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r"\1", text)
        else:
            text = text.replace('"@id/', '"@+id/')
        if text != before:
            open(path, "w", encoding="utf-8").write(text)


# Values for the few newer attributes whose type matters when libraries set them.
FORMATS = {"lStar": "float", "windowSplashScreenBackground": "color",
           "windowSplashScreenIconBackgroundColor": "color", "windowSplashScreenAnimatedIcon": "reference",
           "windowSplashScreenAnimationDuration": "integer", "dataExtractionRules": "reference"}


def delta(res_dirs, manifest, android_all):
    """framework-res.apk is API 29. The newer android symbols that the manifest and the res use
    are declared at their real ids (read off android-all's android.R) in a small package
    "android", given to aapt before framework-res."""
    dump = run("aapt", "dump", "resources", FRAMEWORK)
    known = set(re.findall(r"spec resource 0x\w+ android:(\w+/\w+):", dump))
    used = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "*", "*.xml")):
            text = open(path, encoding="utf-8").read()
            used.update("attr/" + n for n in re.findall(r'"android:(\w+)"', text))
            used.update(re.findall(r"@android:(\w+/\w+)", text))
    used.update("attr/" + n for n in re.findall(r"android:(\w+)=", open(manifest, encoding="utf-8").read()))
    public, values = [], []
    for kind in ("attr", "color"):
        fields = run("javap", "-constants", "-cp", android_all, "android.R$" + kind)
        for name, value in re.findall(r"static final int (\w+) = (-?\d+);", fields):
            if kind + "/" + name in known or kind + "/" + name not in used:
                continue
            public.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(value)))
            if kind == "attr":
                fmt = FORMATS.get(name)
                values.append('<attr name="%s"%s/>' % (name, ' format="%s"' % fmt if fmt else ""))
            else:
                values.append('<color name="%s">#ff000000</color>' % name)
    base = os.path.join(work, "delta")
    os.makedirs(os.path.join(base, "res", "values"))
    with open(os.path.join(base, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(base, "res", "values", "values.xml"), "w") as f:
        f.write("<resources>\n%s\n%s\n</resources>\n" % ("\n".join(values), "\n".join(public)))
    out = os.path.join(base, "delta.apk")
    run("aapt", "package", "-f", "-x", "-M", os.path.join(base, "AndroidManifest.xml"),
        "-S", os.path.join(base, "res"), "-I", FRAMEWORK, "-F", out)
    return out


def check_ids(resources):
    """R.java is hand-written; res/values/public.xml must give every one of its ids."""
    dump = run("aapt", "dump", "resources", resources)
    built = {}
    for value, kind, name in re.findall(r"spec resource 0x(\w+) com\.example\.projectandroidbasstore:(\w+)/([\w.]+):", dump):
        built[(kind, name.replace(".", "_"))] = int(value, 16)
    source = open(os.path.join(root, "src/main/java/com/example/projectandroidbasstore/R.java")).read()
    wrong = []
    for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", source, re.S):
        for name, value in re.findall(r"int (\w+) = (0x\w+);", body):
            if built.get((kind, name)) != int(value, 16):
                wrong.append("%s.%s = %s, built %s" % (kind, name, value, built.get((kind, name))))
    if wrong:
        sys.exit("R.java disagrees with the built resources:\n" + "\n".join(wrong))


def main():
    android_all = sys.argv[2]
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    libraries = unpack()
    manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
    res_dirs = [os.path.join(lib, "res") for lib in libraries if os.path.isdir(os.path.join(lib, "res"))]
    for res in res_dirs:
        rewrite(res)
    own = os.path.join(root, "src", "main", "res")
    packages = []
    for lib in libraries:
        packages += re.findall(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml")).read())[:1]
    resources = os.path.join(work, "resources.ap_")
    args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", manifest, "-S", own]
    for res in res_dirs:
        args += ["-S", res]
    args += ["-I", delta([own] + res_dirs, manifest, android_all), "-I", FRAMEWORK, "-J", gen,
             "--extra-packages", ":".join(packages), "-F", resources]
    run(*args)
    # The app's own R.java stays as given in src/main/java.
    os.remove(os.path.join(gen, "com", "example", "projectandroidbasstore", "R.java"))
    check_ids(resources)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\n"
                "android_custom_package=com.example.projectandroidbasstore\n" % (manifest, resources))


if __name__ == "__main__":
    main()
