#!/usr/bin/env python3
"""Android build steps that plain Maven lacks; run by the pom at generate-sources with the build directory.

1. Each AAR's classes.jar and libs/*.jar go into target/classes (main AARs) or target/test-classes (test AARs).
2. Debian's aapt builds one resource table from src/main/res and every AAR's res, with R.java's ids pinned
   through a generated public.xml, and writes the libraries' R classes to target/generated-sources/aapt.
   The app's own R.java is kept by hand; the build fails where aapt's ids differ from it.
3. Robolectric's test_config.properties points at the manifest and the resource table.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'target'))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.lantezo.app'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_R = os.path.join(ROOT, 'src/main/java/com/lantezo/app/R.java')
WORK = os.path.join(TARGET, 'android')


def unpack_aars(kind, classes_dir):
    """Unzips the classes of each AAR of one kind; returns (name, unpacked folder) for each."""
    src = os.path.join(TARGET, 'aars', kind)
    out = []
    os.makedirs(classes_dir, exist_ok=True)
    for name in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        if not name.endswith('.aar'):
            continue
        folder = os.path.join(WORK, 'aar', name[:-4])
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(src, name)) as z:
            z.extractall(folder)
        jars = [os.path.join(folder, 'classes.jar')]
        libs = os.path.join(folder, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist()
                                            if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
        out.append((name[:-4], folder))
    return out


def fixed_library_res(name, folder):
    """Copies an AAR's res with aapt 1's fixes; returns the copy, or None where it has none."""
    res = os.path.join(folder, 'res')
    if not os.path.isdir(res):
        return None
    copy = os.path.join(WORK, 'res', name)
    shutil.rmtree(copy, ignore_errors=True)
    shutil.copytree(res, copy)
    for d in os.listdir(copy):
        if d.startswith('values'):
            for f in os.listdir(os.path.join(copy, d)):
                p = os.path.join(copy, d, f)
                text = open(p, encoding='utf-8').read()
                fixed = re.sub(r'<id name=', '<item type="id" name=', text)
                if fixed != text:
                    open(p, 'w', encoding='utf-8').write(fixed)
    return copy


def manifest_package(folder):
    text = open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8').read()
    return re.search(r'package="([^"]+)"', text).group(1)


def app_ids():
    """(type, name, id) of every field in the hand-kept R.java."""
    out, kind = [], None
    for line in open(APP_R, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static (?:final )?int (\w+) = (-?\d+|0x[0-9a-fA-F]+);', line)
        if m and kind:
            out.append((kind, m.group(1), int(m.group(2), 0) & 0xffffffff))
    return out


def lstar_apk():
    """framework-res of Android 10 lacks android:lStar (API 31), which androidx res use."""
    d = os.path.join(WORK, 'lstar')
    os.makedirs(os.path.join(d, 'res/values'), exist_ok=True)
    open(os.path.join(d, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(d, 'res/values/attrs.xml'), 'w').write(
        '<resources>\n  <attr name="lStar" format="float"/>\n'
        '  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
    apk = os.path.join(d, 'lstar.apk')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(d, 'AndroidManifest.xml'),
                    '-S', os.path.join(d, 'res'), '-I', FRAMEWORK, '-F', apk],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return apk


def build_resources(libraries):
    app_res = os.path.join(WORK, 'app-res')
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, 'src/main/res'), app_res)
    ids = app_ids()
    styles = {}  # R field -> style name, which may hold dots
    for d in os.listdir(app_res):
        if d.startswith('values'):
            for f in os.listdir(os.path.join(app_res, d)):
                for s in re.findall(r'<style name="([^"]+)"', open(os.path.join(app_res, d, f), encoding='utf-8').read()):
                    styles[s.replace('.', '_')] = s
    public = ''.join(f'    <public type="{t}" name="{styles.get(n, n) if t == "style" else n}" id="0x{i:08x}"/>\n'
                     for t, n, i in ids)
    with open(os.path.join(app_res, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
        f.write(f'<?xml version="1.0" encoding="utf-8"?>\n<resources>\n{public}</resources>\n')

    res_dirs, packages = [app_res], []
    for name, folder in libraries:
        copy = fixed_library_res(name, folder)
        if copy:
            res_dirs.append(copy)
        rtxt = os.path.join(folder, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            pkg = manifest_package(folder)
            if pkg != APP_PACKAGE and pkg not in packages:
                packages.append(pkg)

    gen = os.path.join(TARGET, 'generated-sources', 'aapt')
    shutil.rmtree(gen, ignore_errors=True)
    rjava = os.path.join(WORK, 'r-java')
    shutil.rmtree(rjava, ignore_errors=True)
    os.makedirs(rjava)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-M', MANIFEST]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-I', FRAMEWORK, '-I', lstar_apk(), '-F', os.path.join(TARGET, 'resources.ap_'),
            '-J', rjava, '--output-text-symbols', WORK, '--extra-packages', ':'.join(packages)]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit('aapt failed:\n' + r.stdout + r.stderr)

    for pkg in packages:
        rel = os.path.join(*pkg.split('.'), 'R.java')
        os.makedirs(os.path.dirname(os.path.join(gen, rel)), exist_ok=True)
        shutil.copy(os.path.join(rjava, rel), os.path.join(gen, rel))

    built = {}
    for line in open(os.path.join(WORK, 'R.txt'), encoding='utf-8'):
        parts = line.split()
        if len(parts) == 4 and parts[0] == 'int':
            built[(parts[1], parts[2])] = int(parts[3], 0)
    wrong = [f'R.{t}.{n}: R.java {i:#x}, aapt {built.get((t, n), 0):#x}'
             for t, n, i in ids if built.get((t, n)) != i]
    if wrong:
        sys.exit('R.java and the resources disagree:\n' + '\n'.join(wrong))


def test_config():
    d = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\n'
                f'android_resource_apk={os.path.join(TARGET, "resources.ap_")}\n'
                f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    main_aars = unpack_aars('main', os.path.join(TARGET, 'classes'))
    test_aars = unpack_aars('test', os.path.join(TARGET, 'test-classes'))
    build_resources(main_aars + test_aars)
    test_config()
