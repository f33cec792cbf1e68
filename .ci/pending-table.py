# Rewrites the README's pending table from pom.xml's pending block (run after ../shared/compile-set --write).
import re,collections,sys
pom=open('pom.xml').read()
ex=re.findall(r'<exclude>(.*?)</exclude>',pom)
c=collections.Counter('/'.join(e.split('/')[:-1]) for e in ex)
rows=["| folder | files pending |","|---|---|"]+[f"| `{k}/` | {v} |" for k,v in sorted(c.items())]
rows.append(f"| all | {len(ex)} |")
r=open('README.md').read()
start=r.index('By folder:\n')+len('By folder:\n')
r=r[:start]+"\n"+"\n".join(rows)+"\n"
open('README.md','w').write(r)
