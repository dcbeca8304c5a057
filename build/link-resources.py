#!/usr/bin/env python3
"""Android build step that Maven runs (exec-maven-plugin, generate-sources), from the project's root.

Maven puts no AAR on a class path, so this unpacks the AARs that maven-dependency-plugin copied to
target/aars: their classes.jar (and libs/*.jar) go into target/classes, which is on every class path.
Then Debian's aapt links the app's resources and the AARs' into target/dashcam.ap_, keeping the ids
of the committed R.java files (through a generated public.xml), writes the R class of each library
package from the linked ids, and tells Robolectric where the resources are.
"""
import glob, io, os, re, subprocess, zipfile

T = os.path.abspath('target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
COMMITTED_R = ['src/main/java/com/example/dashcam/R.java', 'src/main/java/androidx/recyclerview/R.java']


def fix_res(text):
    # Debian's aapt 1.x knows neither <id name/> nor API 31's android:lStar (its framework is API 29).
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<item name="android:lStar">[^<]*</item>|<attr name="android:lStar"\s*/>', '', text)
    return re.sub(r'\s+android:lStar="[^"]*"', '', text)


res_dirs, libraries = [], []
for aar in sorted(glob.glob(f'{T}/aars/*.aar')):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', entry):
                zipfile.ZipFile(io.BytesIO(z.read(entry))).extractall(f'{T}/classes')
            elif entry.startswith('res/') and not entry.endswith('/'):
                out = f'{T}/aar-res/{name}/{entry}'
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = z.read(entry)
                if entry.endswith('.xml'):
                    data = fix_res(data.decode('utf-8')).encode('utf-8')
                open(out, 'wb').write(data)
        if 'R.txt' in z.namelist():
            package = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
            libraries.append((package, z.read('R.txt').decode('utf-8').splitlines()))
    if os.path.isdir(f'{T}/aar-res/{name}/res'):
        res_dirs.append(f'{T}/aar-res/{name}/res')

# The committed R classes give ids that must stay: pin them with public.xml.
public = []
for path in COMMITTED_R:
    kind = None
    for line in open(path):
        m = re.search(r'static final class (\w+)', line) or re.search(r'static int (\w+) = (\d+);', line)
        if m and m.lastindex == 1:
            kind = m.group(1)
        elif m and kind not in ('styleable', 'attr'):  # aapt 1.x keeps attr at type 1
            name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
            public.append(f'<public type="{kind}" name="{name}" id="0x{int(m.group(2)):08x}"/>')
os.makedirs(f'{T}/public-res/values', exist_ok=True)
open(f'{T}/public-res/values/public.xml', 'w').write('<resources>\n%s\n</resources>\n' % '\n'.join(public))

os.makedirs(f'{T}/r-linked', exist_ok=True)
command = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
           '-I', FRAMEWORK, '-F', f'{T}/dashcam.ap_', '-J', f'{T}/r-linked', '--output-text-symbols', f'{T}/r-linked',
           '-S', f'{T}/public-res', '-S', 'src/main/res']
for res in res_dirs:
    command += ['-S', res]
subprocess.run(command, check=True)

linked = {}
for line in open(f'{T}/r-linked/R.txt'):
    kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
    linked[(rtype, name)] = (kind, value)

skip = {'com.example.dashcam', 'androidx.recyclerview'}  # their R classes are committed
packages = {}
for package, lines in libraries:
    if package in skip:
        continue
    for line in lines:
        parts = line.split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in linked:
            packages.setdefault(package, {}).setdefault(parts[1], {})[parts[2]] = linked[(parts[1], parts[2])]
for package, types in packages.items():
    directory = f'{T}/generated-sources/r/' + package.replace('.', '/')
    os.makedirs(directory, exist_ok=True)
    body = []
    for rtype, fields in sorted(types.items()):
        body.append(f'    public static final class {rtype} {{')
        for name, (kind, value) in sorted(fields.items()):
            if kind == 'int[]':
                value = '{' + value.strip('{} ') + '}'
            body.append(f'        public static {kind} {name} = {value};')
        body.append('    }')
    open(f'{directory}/R.java', 'w').write(f'package {package};\n\npublic final class R {{\n%s\n}}\n' % '\n'.join(body))

os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as config:
    config.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                 f'android_resource_apk={T}/dashcam.ap_\nandroid_custom_package=com.example.dashcam\n')
