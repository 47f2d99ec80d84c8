#!/usr/bin/env python3
"""The build step that runs before Maven, then Maven itself: `python3 tools/build.py [mvn goals]`.

Most androidx modules are served only as AARs, which Maven never puts on a class path. This step
fetches the pinned set in tools/deps.txt through Maven, puts each AAR's classes.jar beside it in the
local repository as <artifact>-<version>.jar, writes two aggregator poms (main and test) that the
app's pom.xml depends on, and runs Debian's aapt over src/main/res and the AARs' res/ to make the
libraries' R classes, the resource APK and the test_config.properties through which Robolectric
finds them. Then it runs `mvn <goals>` (default: test).
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.renriro.app"
AGGREGATOR_GROUP = "com.renriro.build"


def mvn(*args):
    subprocess.run(["mvn", "-q", "-B", *args], check=True, cwd=ROOT)


def pom(artifact, deps):
    rows = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v, t in deps)
    return ('<?xml version="1.0"?><project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0'
            f'</modelVersion><groupId>{AGGREGATOR_GROUP}</groupId><artifactId>{artifact}</artifactId>'
            f'<version>1</version><packaging>pom</packaging><dependencies>{rows}</dependencies></project>')


def fix_res(res_dir):
    """aapt 1 reads neither <id name=.../> nor attributes the API 29 framework lacks."""
    known = set(re.findall(r"attr/(\S+)", subprocess.run(
        ["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout))
    for folder, _, files in os.walk(res_dir):
        for name in files:
            path = os.path.join(folder, name)
            if not name.endswith(".xml"):
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r"<id name=", '<item type="id" name=', text)
            fixed = re.sub(r'\s*<attr name="android:(\w+)"\s*/>',
                           lambda m: m.group(0) if m.group(1) in known else "", fixed)
            if fixed != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(fixed)


def main():
    os.makedirs(TARGET, exist_ok=True)
    repo = os.path.expanduser("~/.m2/repository")
    deps = {"main": [], "test": []}
    aars = []
    with open(os.path.join(ROOT, "tools", "deps.txt")) as f:
        for line in f:
            coords, scope, kind = line.split()
            g, a, v = coords.split(":")
            deps[scope].append((g, a, v, kind))
    fetch = os.path.join(TARGET, "fetch-pom.xml")
    with open(fetch, "w") as f:
        f.write(pom("fetch", deps["main"] + deps["test"]))
    mvn("-f", fetch, "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:resolve")

    res_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    for scope, rows in deps.items():
        for g, a, v, kind in rows:
            if kind != "aar":
                continue
            base = os.path.join(repo, *g.split("."), a, v, f"{a}-{v}")
            with zipfile.ZipFile(base + ".aar") as aar:
                names = aar.namelist()
                if not os.path.exists(base + ".jar"):
                    if "classes.jar" in names:
                        with open(base + ".jar", "wb") as out:
                            out.write(aar.read("classes.jar"))
                    else:
                        zipfile.ZipFile(base + ".jar", "w").close()
                r_txt = aar.read("R.txt").decode() if "R.txt" in names else ""
                if scope == "main" and r_txt.strip():
                    package = re.search(r'package="([^"]+)"', aar.read("AndroidManifest.xml").decode()).group(1)
                    dest = os.path.join(res_root, a)
                    aar.extractall(dest, [n for n in names if n.startswith("res/")])
                    os.makedirs(os.path.join(dest, "res"), exist_ok=True)
                    aars.append((package, os.path.join(dest, "res")))
    for scope, rows in deps.items():
        folder = os.path.join(repo, *AGGREGATOR_GROUP.split("."), f"deps-{scope}", "1")
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, f"deps-{scope}-1.pom"), "w") as f:
            f.write(pom(f"deps-{scope}", [(g, a, v, "jar") for g, a, v, _ in rows]))

    fix_res(res_root)
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for _, res in aars:
        cmd += ["-S", res]
    cmd += ["-I", FRAMEWORK, "-J", gen, "-F", apk, "--extra-packages", ":".join(p for p, _ in aars)]
    subprocess.run(cmd, check=True)
    # The app's own R.java is kept under src/main/java with the ids that public.xml pins.
    os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))
    config = os.path.join(TARGET, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
                f"android_custom_package={APP_PACKAGE}\n")

    subprocess.run(["mvn", "-B", "-ntp", *(sys.argv[1:] or ["test"])], check=True, cwd=ROOT)


if __name__ == "__main__":
    try:
        main()
    except subprocess.CalledProcessError as e:
        sys.exit(e.returncode or 1)
