#!/usr/bin/env python3
"""Paso de build Android para Maven (fase generate-sources).

Hace lo que haría el plugin de Android: clases de los AAR al class path, recursos de librerías y
de la app enlazados con aapt2 (los ids de la app son los de R.java), clases R de las librerías,
BuildConfig desde local.properties y la configuración que lee Robolectric.
Uso: python3 build/android.py <ruta del jar android-all>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
A = os.path.join(T, "android")
FW = "/usr/share/android-framework-res/framework-res.apk"
PKG = "com.tellatro.solvex_commerce"
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
GEN = os.path.join(T, "generated-sources/android")


def sh(*args, **kw):
    subprocess.run(args, check=True, **kw)


def clases_de_aar(carpeta, destino):
    """Copia classes.jar y libs/*.jar de cada AAR en la carpeta de clases."""
    for aar in sorted(glob.glob(os.path.join(carpeta, "*.aar"))):
        with zipfile.ZipFile(aar) as z:
            for nombre in z.namelist():
                if nombre == "classes.jar" or (nombre.startswith("libs/") and nombre.endswith(".jar")):
                    tmp = os.path.join(A, "tmp.jar")
                    with open(tmp, "wb") as f:
                        f.write(z.read(nombre))
                    with zipfile.ZipFile(tmp) as j:
                        for e in j.namelist():
                            if e.endswith("/") or e == "META-INF/MANIFEST.MF" \
                                    or e.startswith("META-INF/versions") or e.endswith("module-info.class"):
                                continue
                            j.extract(e, destino)


def expandir_macros(res):
    """aapt2 de Debian no conoce <macro>: cada @macro/X de res se reemplaza por su valor."""
    archivos = glob.glob(os.path.join(res, "*/*.xml"))
    macros = {}
    for archivo in archivos:
        macros.update(re.findall(r'<macro name="([^"]+)">(.*?)</macro>', open(archivo, encoding="utf-8").read(), re.S))
    if not macros:
        return
    for archivo in archivos:
        texto = open(archivo, encoding="utf-8").read()
        if "macro" not in texto:
            continue
        texto = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', "", texto, flags=re.S)
        for _ in range(3):
            texto = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], texto)
        open(archivo, "w", encoding="utf-8").write(texto)


def librerias():
    """Extrae res, R.txt y manifiesto de cada AAR y compila sus recursos (leer_libs los lista)."""
    for aar in sorted(glob.glob(os.path.join(T, "aar/main/*.aar"))):
        nombre = os.path.basename(aar)[:-4]
        dir_lib = os.path.join(A, "lib", nombre)
        with zipfile.ZipFile(aar) as z:
            for e in z.namelist():
                if e.startswith("res/") or e in ("R.txt", "AndroidManifest.xml"):
                    z.extract(e, dir_lib)
        res = os.path.join(dir_lib, "res")
        if os.path.isdir(res) and any(os.scandir(res)):
            expandir_macros(res)
            sh("aapt2", "compile", "--dir", res, "-o", os.path.join(A, "lib", nombre + ".zip"))


def stub_framework(android_all):
    """Paquete 'android' con los ids públicos de API 31+ que framework-res.apk (API 29) no tiene."""
    volcado = subprocess.run(["aapt2", "dump", "resources", FW], capture_output=True, text=True).stdout
    existentes = set(re.findall(r"resource 0x01\w+ (\w+/\S+)", volcado))
    valores = {"attr": "", "color": "#00000000", "dimen": "0dp", "bool": "false",
               "integer": "0", "string": "", "id": ""}
    lineas, publicos = [], []
    for tipo, defecto in valores.items():
        salida = subprocess.run(["javap", "-constants", "-cp", android_all, "android.R$" + tipo],
                                capture_output=True, text=True).stdout
        for nombre, valor in re.findall(r"int (\w+) = (-?\d+);", salida):
            if tipo + "/" + nombre in existentes:
                continue
            publicos.append('<public type="%s" name="%s" id="0x%08x"/>' % (tipo, nombre, int(valor) & 0xffffffff))
            if tipo == "attr":
                formato = ' format="float"' if nombre == "lStar" else ""
                lineas.append('<attr name="%s"%s/>' % (nombre, formato))
            elif tipo == "id":
                lineas.append('<item type="id" name="%s"/>' % nombre)
            else:
                lineas.append('<%s name="%s">%s</%s>' % (tipo, nombre, defecto, tipo))
    d = os.path.join(A, "stub/res/values")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "public.xml"), "w") as f:
        f.write("<resources>\n%s\n%s\n</resources>\n" % ("\n".join(lineas), "\n".join(publicos)))
    manifest = os.path.join(A, "stub/AndroidManifest.xml")
    with open(manifest, "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    sh("aapt2", "compile", "--dir", os.path.join(A, "stub/res"), "-o", os.path.join(A, "stub.zip"))
    sh("aapt2", "link", "-x", "--manifest", manifest, os.path.join(A, "stub.zip"),
       "-o", os.path.join(A, "sdk-stub.apk"))


def ids_de_r_java():
    """Campos de R.java: {(tipo, nombre_campo): id}."""
    texto = open(os.path.join(BASE, "src/main/java/com/tellatro/solvex_commerce/R.java"), encoding="utf-8").read()
    ids = {}
    for bloque in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", texto, re.S):
        for campo, valor in re.findall(r"int (\w+) = (\d+);", bloque.group(2)):
            ids[(bloque.group(1), campo)] = int(valor)
    return ids


def enlazar(libs, extra):
    zips = []
    for _, _, z in libs:
        if z:
            zips += ["-R", z]
    zips += ["-R", os.path.join(A, "app.zip")]
    assets = os.path.join(BASE, "src/main/assets")
    sh("aapt2", "link", "-I", FW, "-I", os.path.join(A, "sdk-stub.apk"), "--manifest", MANIFEST,
       "--auto-add-overlay", *zips, *(["-A", assets] if os.path.isdir(assets) else []),
       "-o", os.path.join(T, "resources.ap_"), "--output-text-symbols", os.path.join(A, "R.txt"), *extra)


def clases_r(libs):
    """Clases R de las librerías: nombres de su R.txt, valores del R.txt final."""
    finales = {}
    for linea in open(os.path.join(A, "R.txt"), encoding="utf-8"):
        partes = linea.split(" ", 3)
        finales[(partes[1], partes[2])] = (partes[0], partes[3].strip())
    for paquete, r_txt, _ in libs:
        if not os.path.exists(r_txt):
            continue
        tipos = {}
        for linea in open(r_txt, encoding="utf-8"):
            partes = linea.split(" ", 3)
            if len(partes) < 4 or (partes[1], partes[2]) not in finales:
                continue
            java, valor = finales[(partes[1], partes[2])]
            tipos.setdefault(partes[1], []).append("        public static final %s %s = %s;"
                                                   % (java, partes[2], valor))
        d = os.path.join(GEN, *paquete.split("."))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as f:
            f.write("package %s;\n\npublic final class R {\n" % paquete)
            for tipo, campos in tipos.items():
                f.write("    public static final class %s {\n%s\n    }\n" % (tipo, "\n".join(campos)))
            f.write("}\n")


def build_config():
    """BuildConfig desde local.properties (o el ejemplo versionado si no existe)."""
    props = {}
    origen = os.path.join(BASE, "local.properties")
    if not os.path.exists(origen):
        origen = os.path.join(BASE, "local.properties.example")
    if os.path.exists(origen):
        for linea in open(origen, encoding="utf-8"):
            if "=" in linea and not linea.lstrip().startswith("#"):
                k, v = linea.split("=", 1)
                props[k.strip()] = v.strip()
    d = os.path.join(GEN, *PKG.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "BuildConfig.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\n/** Generado por build/android.py desde %s. */\npublic final class BuildConfig {\n"
                % (PKG, os.path.basename(origen)))
        for clave in ("RESEND_API_KEY", "DECOLECTA_API_KEY", "API_BASE_URL", "RESEND_BASE_URL", "DECOLECTA_BASE_URL",
                      "ADMIN_PRINCIPAL_PASSWORD"):
            valor = props.get(clave, "").replace("\\", "\\\\").replace('"', '\\"')
            f.write('    public static final String %s = "%s";\n' % (clave, valor))
        f.write("}\n")


def main():
    android_all = sys.argv[1]
    os.makedirs(os.path.join(T, "tmp"), exist_ok=True)
    listo = os.path.join(A, "librerias.ok")
    if not os.path.exists(listo):
        shutil.rmtree(A, ignore_errors=True)
        os.makedirs(A)
        clases_de_aar(os.path.join(T, "aar/main"), os.path.join(T, "classes"))
        clases_de_aar(os.path.join(T, "aar/test"), os.path.join(T, "test-classes"))
        stub_framework(android_all)
        librerias()
        open(listo, "w").close()
    libs = leer_libs()
    app_zip = os.path.join(A, "app.zip")
    if os.path.exists(app_zip):
        os.remove(app_zip)
    sh("aapt2", "compile", "--dir", os.path.join(BASE, "src/main/res"), "-o", app_zip)

    # Pasada 1: nombres reales de los recursos; pasada 2: los ids fijados por R.java.
    ids_txt = os.path.join(A, "ids.txt")
    enlazar(libs, ["--emit-ids", ids_txt])
    r_java = ids_de_r_java()
    estables = []
    for linea in open(ids_txt, encoding="utf-8"):
        m = re.match(re.escape(PKG) + r":(\w+)/(\S+) = ", linea)
        if m and (m.group(1), re.sub(r"[.:-]", "_", m.group(2))) in r_java:
            valor = r_java[(m.group(1), re.sub(r"[.:-]", "_", m.group(2)))]
            estables.append("%s:%s/%s = 0x%08x" % (PKG, m.group(1), m.group(2), valor))
    fijos = os.path.join(A, "stable-ids.txt")
    with open(fijos, "w") as f:
        f.write("\n".join(estables) + "\n")
    enlazar(libs, ["--stable-ids", fijos])

    clases_r(libs)
    build_config()
    conf = os.path.join(T, "test-classes/com/android/tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, os.path.join(T, "resources.ap_"), PKG))


def leer_libs():
    libs = []
    for dir_lib in sorted(glob.glob(os.path.join(A, "lib/*/"))):
        manifest = open(os.path.join(dir_lib, "AndroidManifest.xml"), encoding="utf-8").read()
        paquete = re.search(r'package="([^"]+)"', manifest).group(1)
        z = dir_lib.rstrip("/") + ".zip"
        libs.append((paquete, os.path.join(dir_lib, "R.txt"), z if os.path.exists(z) else None))
    return libs


if __name__ == "__main__":
    main()
