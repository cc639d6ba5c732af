#!/usr/bin/env python3
"""Lists the first-commit files that cannot compile yet because they use a missing own class, directly or
through another such file: `python3 .ci/excludes.py` prints them with the reason; `--pom` writes the list into
pom.xml's one excludes list; `--readme` prints them grouped by the missing class that keeps them out."""
import os, re, sys
ROOT = "src/main/java"
MISSING = {
 "com.sx.sporeaimod": "Sporeai HiveConfig HumanoidMindEntity HivemindAIController AdvancementAnalyzer CalamityDeploymentService SporeEntityCatalog MindConflictManager WarCombatObjectiveRuntime WarCampaignLifecycleRules WarCampaignPersistenceRules WarBulletinService WarBulletinDispatchRules PlayerTrackingState PlayerRelationship MindDialogueTonePolicy MindWarNodeBlock MindGirlScreen MagicCircleParticle AIConfigScreen".split(),
 "com.sx.sporeaimod.ai": "AIStableSystemPrompt MindAIProfilePermissionMode MindAIProfilePermissionRules MindAIProviderPresetDefaults MindAIProviderProfileDraft MindAIProviderProfileMutationResult MindAIProviderProfileMutationService MindAIProviderProfilePublicInfo MindAIRequestProfilePublicInfo MindAIRequestProfile MindAIRequestProfileResolver MindAIProviderResolver MindAIProviderPolicy MindAIRequestProfilePolicy".split(),
 "com.sx.sporeaimod.mixin": ["LivingEntityInputAccessor"],
 "com.sx.sporeaimod.tacz": ["MindInventoryItemHandler"],
}
extra = {pkg + "." + n for pkg, ns in MISSING.items() for n in ns
         if os.path.exists(os.path.join(ROOT, pkg.replace(".", "/"), n + ".java"))}
def strip(src):
    src = re.sub(r'/\*.*?\*/', ' ', src, flags=re.S)
    src = re.sub(r'//[^\n]*', ' ', src)
    src = re.sub(r'"""(.*?)"""', '""', src, flags=re.S)
    src = re.sub(r'"(\\.|[^"\\\n])*"', '""', src)
    src = re.sub(r"'(\\.|[^'\\\n])*'", "''", src)
    return src
files = {}
for d, _, fs in os.walk(ROOT):
    for f in fs:
        if f.endswith(".java"):
            p = os.path.join(d, f)
            s = strip(open(p, encoding="utf-8").read())
            pkg = re.search(r'^\s*package\s+([\w.]+)\s*;', s, re.M).group(1)
            imps = re.findall(r'^\s*import\s+(static\s+)?([\w.*]+)\s*;', s, re.M)
            files[p] = (pkg, f[:-5], [i[1] for i in imps], s)
def refs(p, pkg, name):
    fpkg, _, imps, s = files[p]
    if not re.search(r'\b%s\b' % name, s): return False
    if fpkg == pkg: return True
    fq = pkg + "." + name
    for i in imps:
        if i == fq or i.startswith(fq + ".") or i == pkg + ".*": return True
    return re.search(r'\b%s\b' % re.escape(fq), s) is not None
bad = {}  # path -> reason
targets = [(pkg, n) for pkg, ns in MISSING.items() for n in ns if pkg + "." + n not in extra]
for p in files:
    for pkg, n in targets:
        if refs(p, pkg, n):
            bad.setdefault(p, n); break
changed = True
while changed:
    changed = False
    for p in files:
        if p in bad: continue
        for q in list(bad):
            qpkg, qn, _, _ = files[q]
            if refs(p, qpkg, qn):
                bad[p] = "via " + qn; changed = True; break
def root(p):
    seen = set()
    while bad[p].startswith("via ") and p not in seen:
        seen.add(p)
        name = bad[p][4:]
        p = next(q for q in bad if files[q][1] == name)
    return bad[p]
rel = {p: p[len(ROOT) + 1:] for p in bad}
if "--pom" in sys.argv:
    pom = open("pom.xml", encoding="utf-8").read()
    lines = "\n".join("            <exclude>%s</exclude>" % rel[p] for p in sorted(bad))
    pom = re.sub(r"(<excludes>\n).*?(\n          </excludes>)", lambda m: m.group(1) + lines + m.group(2), pom, flags=re.S)
    open("pom.xml", "w", encoding="utf-8").write(pom)
elif "--readme" in sys.argv:
    groups = {}
    for p in bad: groups.setdefault(root(p), []).append(files[p][1])
    for k in sorted(groups, key=lambda k: (-len(groups[k]), k)):
        print("- `%s` (%d): %s" % (k, len(groups[k]), ", ".join(sorted(groups[k]))))
else:
    for p in sorted(bad): print(rel[p], "\t", bad[p])
print(len(bad), "of", len(files), "files wait for a missing own class", file=sys.stderr)
