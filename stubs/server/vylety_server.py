#!/usr/bin/env python3
"""Replacement of the Výlety REST server for this machine (the real one can't be had here).

Serves the endpoints of data/remote/VyletyApi.kt under /public_web/api/v1/, and weather.php,
export_calendar.php and the files (documents, images, the APK) under /public_web/, from the seed
data in seed.json. Dates in the seed are days relative to the day the server starts. It issues and
checks bearer tokens, answers only for trips the traveller belongs to, keeps what the app changes
(checklist, expenses, wallets, notification settings, FCM tokens) in memory and computes what
depends on it.

Google sign-in: an id token is accepted as the sign-in stand-in's (stubs/android) token when its
payload names this seed's Google client id and the e-mail of a traveller.

    python3 stubs/server/vylety_server.py [--port 8765] [--seed stubs/server/seed.json]
"""
import argparse
import base64
import copy
import hashlib
import io
import json
import math
import secrets
import struct
import threading
import zipfile
import zlib
from datetime import date, datetime, time, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse
from zoneinfo import ZoneInfo

PREFIX = "/public_web"
API = PREFIX + "/api/v1/"
PERMISSION_KEYS = ["is_follower", "allow_billing", "allow_checklist", "allow_documents", "allow_attractions",
                   "allow_insurance", "allow_contacts", "allow_dining"]


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status
        self.message = message


class Store:
    """The seed, with its relative days made dates, and everything the app changes."""

    def __init__(self, seed, today):
        self.seed = copy.deepcopy(seed)
        self.today = today
        self.lock = threading.RLock()
        self.tokens = {}          # bearer token -> traveling_id
        self.calendar_tokens = {}
        self.fcm_tokens = {}      # fcm token -> (traveling_id, device name)
        self.done = set()         # (traveling_id, task_id) of ticked general tasks
        self.notifications = {}
        self.next_id = 10_000
        self.travelers = {t["traveling_id"]: t for t in self.seed["travelers"]}
        self.trips = {t["id_cesty"]: t for t in self.seed["trips"]}
        for trip in self.trips.values():
            trip["start"] = today + timedelta(days=trip["start_offset"])
            trip["end"] = trip["start"] + timedelta(days=trip["days"] - 1)
            trip.setdefault("checklist", {"general": [], "personal": []})
            billing = trip.get("billing")
            if billing:
                for item in billing["items"]:
                    item["datum_nakladu"] = self.day(trip, item.pop("day", 0)).isoformat()
                    item.setdefault("je_privatni", 0)
                    item.setdefault("wallet_id", None)
                    item.setdefault("skutecna_castka_kc", None)

    def new_id(self):
        self.next_id += 1
        return self.next_id

    @staticmethod
    def day(trip, offset):
        return trip["start"] + timedelta(days=offset)

    def member(self, trip, user_id):
        return trip["members"].get(str(user_id))

    def trip_for(self, user_id, trip_id):
        trip = self.trips.get(trip_id)
        if trip is None or self.member(trip, user_id) is None:
            raise ApiError(404, "Cesta nebyla nalezena.")
        return trip

    def rate(self, code):
        return 1.0 if code == "CZK" else float(self.seed["exchange_rates"].get(code, 0.0))


def rounded(value):
    return round(value + 0.0, 2)


class Handler(BaseHTTPRequestHandler):
    store: Store = None
    protocol_version = "HTTP/1.1"

    # ── plumbing ────────────────────────────────────────────────────────────

    def log_message(self, fmt, *args):
        pass

    def base_url(self):
        return f"http://{self.headers.get('Host')}{PREFIX}/"

    def send(self, status, body, content_type="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def params(self):
        query = {k: v for k, v in parse_qs(urlparse(self.path).query).items()}
        if self.command == "POST":
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length).decode("utf-8") if length else ""
            if "application/json" in (self.headers.get("Content-Type") or ""):
                return {k: [v] for k, v in json.loads(raw or "{}").items()}
            for key, values in parse_qs(raw, keep_blank_values=True).items():
                query.setdefault(key, []).extend(values)
        return query

    def user(self, required=True):
        header = self.headers.get("Authorization") or ""
        if not header.startswith("Bearer "):
            if required:
                raise ApiError(401, "Chybí přihlašovací token.")
            return None
        user_id = self.store.tokens.get(header[len("Bearer "):])
        if user_id is None:
            raise ApiError(401, "Neplatný nebo odhlášený token.")
        return user_id

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        path = urlparse(self.path).path
        try:
            with self.store.lock:
                p = self.params()
                one = lambda key, default=None: (p.get(key) or [default])[0]
                if path.startswith(API):
                    name = path[len(API):]
                    handler = getattr(self, "api_" + name.removesuffix(".php"), None)
                    if handler is None:
                        raise ApiError(404, "Neznámý endpoint.")
                    self.send(200, handler(p, one))
                elif path == PREFIX + "/weather.php":
                    self.send(200, weather(float(one("lat", 0)), float(one("lon", 0)), self.store.today))
                elif path == PREFIX + "/export_calendar.php":
                    self.send(200, self.calendar(one), "text/calendar; charset=utf-8")
                elif path.startswith(PREFIX + "/files/"):
                    self.send(200, *self.file(path[len(PREFIX + "/files/"):]))
                else:
                    raise ApiError(404, "Nenalezeno.")
        except ApiError as e:
            self.send(e.status, {"success": False, "error": e.message})
        except (ValueError, KeyError) as e:
            self.send(400, {"success": False, "error": f"Neplatný požadavek: {e}"})

    # ── auth ────────────────────────────────────────────────────────────────

    def api_auth_google(self, p, one):
        token = one("id_token") or ""
        try:
            payload = json.loads(base64.urlsafe_b64decode(token.split(".")[1] + "==="))
        except (IndexError, ValueError):
            raise ApiError(401, "Neplatný Google token.")
        if payload.get("aud") != self.store.seed["google_client_id"]:
            raise ApiError(401, "Google token nepatří této aplikaci.")
        user = next((t for t in self.store.travelers.values() if t["email"] == payload.get("email")), None)
        if user is None:
            raise ApiError(403, f"Účet {payload.get('email')} není registrován k žádné cestě.")
        session = secrets.token_hex(16)
        self.store.tokens[session] = user["traveling_id"]
        return {"success": True, "token": session, "user": user_info(user)}

    def api_auth_logout(self, p, one):
        self.user()
        self.store.tokens.pop(self.headers["Authorization"][len("Bearer "):], None)
        return {"success": True}

    # ── profile ─────────────────────────────────────────────────────────────

    def api_profile(self, p, one):
        user_id = self.user()
        settings = self.store.notifications.setdefault(user_id, {
            "notify_trip": True, "notify_trip_interval": 1440,
            "notify_event": True, "notify_event_interval": 30,
            "notify_weather": False, "notify_weather_interval": 60,
        })
        action = one("action")
        if action is None:
            token = next((t for t, u in self.store.calendar_tokens.items() if u == user_id), None)
            if token is None:
                token = secrets.token_hex(8)
                self.store.calendar_tokens[token] = user_id
            return {"success": True, "calendar_url": f"{self.base_url()}export_calendar.php?token={token}",
                    "notifications": settings}
        if action == "update_notification":
            kind = one("type")
            if kind not in ("notify_trip", "notify_event", "notify_weather"):
                raise ApiError(400, "Neznámý typ notifikace.")
            interval = int(one("interval", 0))
            if interval < 0:
                raise ApiError(400, "Interval nesmí být záporný.")
            settings[kind] = one("value") == "1"
            settings[kind + "_interval"] = interval
            return {"success": True}
        token = one("token") or ""
        if action == "register_fcm_token":
            if not token:
                raise ApiError(400, "Chybí FCM token.")
            self.store.fcm_tokens[token] = (user_id, one("device_name", ""))
            return {"success": True}
        if action == "unregister_fcm_token":
            if self.store.fcm_tokens.get(token, (None,))[0] == user_id:
                del self.store.fcm_tokens[token]
            return {"success": True}
        if action == "test_fcm_push":
            if self.store.fcm_tokens.get(token, (None,))[0] != user_id:
                raise ApiError(400, "Tento FCM token není u vašeho účtu registrován.")
            return {"success": True}
        raise ApiError(400, "Neznámá akce.")

    # ── trips ───────────────────────────────────────────────────────────────

    def api_trips(self, p, one):
        user_id = self.user()
        trips = sorted((t for t in self.store.trips.values() if self.store.member(t, user_id)), key=lambda t: t["start"])
        today = self.store.today
        running = next((t for t in trips if t["start"] <= today <= t["end"]), None)
        upcoming = next((t for t in trips if t["start"] > today), None)
        default = running or upcoming or (trips[-1] if trips else None)
        return {
            "success": True,
            "default_trip_id": default["id_cesty"] if default else None,
            "trips": [{
                "id_cesty": t["id_cesty"], "destinacion": t["destinacion"],
                "datum_od": t["start"].isoformat(), "datum_do": t["end"].isoformat(),
                "is_past": t["end"] < today, "pic_url": self.image_url(t.get("pic_url")),
                "lat": t["lat"], "lon": t["lon"], "permissions": self.permissions(t, user_id),
            } for t in trips],
        }

    def permissions(self, trip, user_id):
        member = self.store.member(trip, user_id)
        return {key: bool(member.get(key, False)) for key in PERMISSION_KEYS}

    def image_url(self, name):
        return self.base_url() + "files/" + name if name else None

    def api_trip_bundle(self, p, one):
        user_id = self.user()
        trip = self.store.trip_for(user_id, int(one("id")))
        perm = self.permissions(trip, user_id)
        itinerary = self.itinerary(trip)
        attractions = [self.attraction(a, trip) for a in trip.get("attractions", [])] if perm["allow_attractions"] else []
        dining = [self.dining(d) for d in trip.get("dining", [])] if perm["allow_dining"] else []
        documents = self.documents(trip, user_id) if perm["allow_documents"] else None
        checklist = self.checklist(trip, user_id) if perm["allow_checklist"] else None
        contacts = trip.get("contacts", []) if perm["allow_contacts"] else []
        insurance = [self.insurance(i, trip) for i in trip.get("insurance", [])] if perm["allow_insurance"] else []
        billing = self.billing(trip, user_id) if perm["allow_billing"] and trip.get("billing") else None
        today = self.store.today
        return {
            "success": True,
            "server_now_ms": int(datetime.now().timestamp() * 1000),
            "google_maps_api_key": self.store.seed["google_maps_api_key"],
            "trip": {
                "id_cesty": trip["id_cesty"], "destinacion": trip["destinacion"],
                "datum_od": trip["start"].isoformat(), "datum_do": trip["end"].isoformat(),
                "pic_url": self.image_url(trip.get("pic_url")), "lat": trip["lat"], "lon": trip["lon"],
                "is_storage_offline": trip.get("is_storage_offline", False),
                "permissions": perm,
                "has_content": {
                    "itinerary": bool(itinerary), "attractions": bool(trip.get("attractions")),
                    "dining": bool(trip.get("dining")), "checklist": bool(trip["checklist"]["general"] or trip["checklist"]["personal"]),
                    "documents": any(trip.get("documents", {}).values()), "billing": bool(trip.get("billing")),
                    "insurance": bool(trip.get("insurance")), "contacts": bool(trip.get("contacts")),
                },
                "initial_day_index": max(0, min((today - trip["start"]).days, trip["days"] - 1)) if today >= trip["start"] else 0,
                "initial_contact_index": trip.get("initial_contact_index", 0),
                "weather_locations": trip.get("weather_locations", []),
                "initial_weather_location_index": trip.get("initial_weather_location_index", 0),
            },
            "itinerary": itinerary,
            "accommodations": [self.accommodation(a, trip) for a in trip.get("accommodations", [])],
            "attractions": attractions,
            "dining": dining,
            "documents": documents,
            "checklist": checklist,
            "contacts": contacts,
            "insurance": insurance,
            "billing": billing,
            "trip_currencies": sorted({c for c in (trip.get("billing") or {}).get("allowed_currencies", []) if c != "CZK"}),
            "exchange_rates": {code: {"code": code, "rate": rate, "date": today.isoformat(), "is_manual": 0}
                               for code, rate in self.store.seed["exchange_rates"].items()},
        }

    def accommodation(self, acc, trip):
        check_in = self.store.day(trip, acc["day"])
        return {
            "accommodation_id": acc["accommodation_id"], "name": acc["name"], "address": acc.get("address"),
            "check_in_date": check_in.isoformat(), "check_in_time": acc.get("check_in_time"),
            "check_out_date": (check_in + timedelta(days=acc["nights"])).isoformat(),
            "check_out_time": acc.get("check_out_time"), "board_type": acc.get("board_type"),
            "link": acc.get("link"), "maps_url": acc.get("maps_url"), "lat": acc.get("lat"), "lon": acc.get("lon"),
        }

    def itinerary(self, trip):
        """Days with dates and names, activities with their timestamps in the trip's time zone;
        a multi-day activity appears again as a continuation on its end day."""
        tz = ZoneInfo(trip["tz"])
        days = {d["day"]: d for d in trip.get("itinerary", [])}
        ms = lambda d, hhmm: int(datetime.combine(d, time.fromisoformat(hhmm), tz).timestamp() * 1000)
        result = []
        continuations = {}
        for offset in range(trip["days"]):
            the_day = self.store.day(trip, offset)
            activities = []
            for act in continuations.pop(offset, []):
                activities.append(act)
            for act in days.get(offset, {}).get("activities", []):
                end_day = self.store.day(trip, act.get("end_day", offset))
                start_ms = ms(the_day, act["start_time"])
                end_ms = ms(end_day, act["end_time"]) if act.get("end_time") else 0
                item = {k: v for k, v in act.items() if k != "end_day"}
                item.update({
                    "start_time": act["start_time"] + ":00", "end_time": (act.get("end_time") or "") + ":00" if act.get("end_time") else None,
                    "activity_date": the_day.isoformat(), "end_date": end_day.isoformat(), "day_name": CZECH_DAYS[the_day.weekday()],
                    "start_timestamp_ms": start_ms, "end_timestamp_ms": end_ms,
                    "day_end_timestamp_ms": int(datetime.combine(the_day + timedelta(days=1), time(0), tz).timestamp() * 1000) - 1,
                    "next_day_start_timestamp_ms": int(datetime.combine(the_day + timedelta(days=1), time(0), tz).timestamp() * 1000),
                    "tz_abbr": datetime.combine(the_day, time(12), tz).tzname(),
                    "tz_end_abbr": datetime.combine(end_day, time(12), tz).tzname(),
                    "is_continuation": False,
                })
                activities.append(item)
                if end_day != the_day:
                    continuation = dict(item, is_continuation=True)
                    continuations.setdefault(act["end_day"], []).append(continuation)
            accommodations = [self.accommodation(a, trip) for a in trip.get("accommodations", [])
                              if self.store.day(trip, a["day"]) <= the_day < self.store.day(trip, a["day"] + a["nights"])]
            result.append({"date": the_day.isoformat(), "day_name": CZECH_DAYS[the_day.weekday()],
                           "activities": activities, "accommodations": accommodations})
        return result

    def attraction(self, a, trip):
        images = [{"image_id": i + 1, "url": self.image_url(name), "is_main": i == 0} for i, name in enumerate(a.get("images", []))]
        occurrences = []
        if trip is not None:
            for d in trip.get("itinerary", []):
                for act in d["activities"]:
                    if act.get("attraction_id") == a["attraction_id"]:
                        the_day = self.store.day(trip, d["day"])
                        occurrences.append({"date": the_day.isoformat(), "day_name": CZECH_DAYS[the_day.weekday()],
                                            "start_time": act.get("start_time")})
        item = {k: v for k, v in a.items() if k != "images"}
        item.update(images=images, main_image_url=images[0]["url"] if images else None, occurrences=occurrences)
        return item

    def dining(self, d):
        images = [{"image_id": i + 1, "url": self.image_url(name), "is_main": i == 0} for i, name in enumerate(d.get("images", []))]
        item = {k: v for k, v in d.items() if k != "images"}
        item.update(images=images, main_image_url=images[0]["url"] if images else None)
        return item

    def all_documents(self, trip):
        return [(cat, doc) for cat, docs in trip.get("documents", {}).items() for doc in docs]

    def documents(self, trip, user_id):
        result = {"personal": [], "trip": [], "accommodation": [], "insurance": []}
        for cat, doc in self.all_documents(trip):
            if doc.get("owner") not in (None, user_id):
                continue
            size = len(document_bytes(doc))
            result[cat].append({
                "document_id": doc["document_id"], "user_file_name": doc["user_file_name"],
                "display_name": doc["display_name"], "entity_name": doc.get("entity_name"),
                "file_type": doc["file_type"], "file_size": size,
                "download_url": f"{self.base_url()}files/doc/{doc['document_id']}",
            })
        return result

    def insurance(self, policy, trip):
        docs = {doc["document_id"]: doc for _, doc in self.all_documents(trip)}
        return dict(policy, documents=[{"document_id": i, "name": docs[i]["display_name"],
                                        "download_url": f"{self.base_url()}files/doc/{i}"} for i in policy.get("documents", [])])

    def checklist(self, trip, user_id):
        done = lambda task: (user_id, task["task_id"]) in self.store.done
        general = [{"task_id": t["task_id"], "nazev_stitku": t["nazev_stitku"], "is_done": done(t)} for t in trip["checklist"]["general"]]
        personal = [{"task_id": t["task_id"], "nazev_stitku": t["nazev_stitku"], "is_done": t.get("is_done", False)}
                    for t in trip["checklist"]["personal"] if t["owner"] == user_id]
        return {"general": general, "personal": personal}

    # ── billing ─────────────────────────────────────────────────────────────

    def castka_kc(self, item):
        if item.get("skutecna_castka_kc") is not None:
            return float(item["skutecna_castka_kc"])
        return rounded(item["castka_puvodni"] * self.store.rate(item["mena_puvodni"]))

    def billing(self, trip, user_id):
        billing = trip["billing"]
        visible = [i for i in billing["items"] if not i["je_privatni"] or i["payer"] == user_id]
        shared = [i for i in billing["items"] if not i["je_privatni"]]
        total = sum(self.castka_kc(i) for i in shared)
        my_share = sum(self.castka_kc(i) / len(i["participants"]) for i in shared if user_id in i["participants"])
        paid = sum(self.castka_kc(i) for i in shared if i["payer"] == user_id and i["wallet_id"] is None)
        advance = sum(d["cost"] for d in billing["deposits"] if d["by"] == user_id)
        names = {t["traveling_id"]: t["name"] for t in self.store.travelers.values()}
        wallet = lambda w: {"wallet_id": w["wallet_id"], "currency": w["currency"], "balance": f"{w['balance']:.2f}"}
        return {
            "id_vyuctovani": billing["id_vyuctovani"],
            "povolit_zalohy": billing["povolit_zalohy"],
            "allowed_currencies": billing["allowed_currencies"],
            "stats": {"total_trip_cost": rounded(total), "my_share": rounded(my_share),
                      "balance": rounded(paid + advance - my_share), "advance": rounded(advance)},
            "items": [{
                "id_polozky": i["id_polozky"], "datum_nakladu": i["datum_nakladu"], "popis": i["popis"],
                "castka_puvodni": i["castka_puvodni"], "mena_puvodni": i["mena_puvodni"], "castka_kc": self.castka_kc(i),
                "zpusob_platby": i["zpusob_platby"], "je_privatni": i["je_privatni"],
                "payers_names": names.get(i["payer"], ""), "is_payer": i["payer"] == user_id, "wallet_id": i["wallet_id"],
            } for i in sorted(visible, key=lambda i: (i["datum_nakladu"], i["id_polozky"]), reverse=True)],
            "travelers": [{"traveling_id": int(uid), "jmeno": names[int(uid)]} for uid in trip["members"]
                          if trip["members"][uid].get("allow_billing")],
            "user_wallets": [wallet(w) for w in billing["wallets"] if w["owner"] == user_id],
            "trip_wallets": [wallet(w) for w in billing["wallets"]],
        }

    def billing_item(self, user_id, item_id):
        for trip in self.store.trips.values():
            member = self.store.member(trip, user_id)
            for item in (trip.get("billing") or {}).get("items", []):
                if item["id_polozky"] == item_id and member and member.get("allow_billing"):
                    if item["je_privatni"] and item["payer"] != user_id:
                        break
                    return trip, item
        raise ApiError(404, "Výdaj nebyl nalezen.")

    def api_billing(self, p, one):
        user_id = self.user()
        action = one("action")
        if action == "get_item_details":
            _, item = self.billing_item(user_id, int(one("id_polozky")))
            return {"success": True, "data": {
                "item": {k: item[k] for k in ("id_polozky", "datum_nakladu", "popis", "castka_puvodni", "mena_puvodni",
                                              "zpusob_platby", "je_privatni", "wallet_id")} | {"castka_kc": self.castka_kc(item)},
                "participants": item["participants"]}}
        if action == "delete_item":
            trip, item = self.billing_item(user_id, int(one("id_polozky")))
            if item["payer"] != user_id:
                raise ApiError(400, "Výdaj může smazat jen ten, kdo ho zaplatil.")
            self.move_wallet(trip, item, +1)
            trip["billing"]["items"].remove(item)
            return {"success": True}
        if action == "save_item":
            return self.save_item(user_id, p, one)
        if action == "add_funds":
            wallet_id = int(one("wallet_id"))
            trip, wallet = next(((t, w) for t in self.store.trips.values() for w in (t.get("billing") or {}).get("wallets", [])
                                 if w["wallet_id"] == wallet_id), (None, None))
            if wallet is None or wallet["owner"] != user_id:
                raise ApiError(404, "Peněženka nebyla nalezena.")
            if not trip["billing"]["povolit_zalohy"]:
                raise ApiError(400, "Zálohy nejsou pro tuto cestu povoleny.")
            amount, cost = positive(one("amount"), "Nakoupená částka"), positive(one("cost"), "Zaplaceno celkem")
            wallet["balance"] += amount
            trip["billing"]["deposits"].append({"wallet_id": wallet_id, "amount": amount, "cost": cost, "by": user_id})
            return {"success": True}
        raise ApiError(400, "Neznámá akce.")

    def move_wallet(self, trip, item, sign):
        """Gives back (+1) or takes (-1) an expense's original amount from the wallet it was paid from."""
        wallet = next((w for w in trip["billing"]["wallets"] if w["wallet_id"] == item["wallet_id"]), None)
        if wallet is not None and wallet["currency"] == item["mena_puvodni"]:
            wallet["balance"] = rounded(wallet["balance"] + sign * item["castka_puvodni"])

    def save_item(self, user_id, p, one):
        trip = self.store.trip_for(user_id, int(one("cesta_id")))
        if not self.store.member(trip, user_id).get("allow_billing") or not trip.get("billing"):
            raise ApiError(400, "Vyúčtování není pro tuto cestu dostupné.")
        billing = trip["billing"]
        if int(one("id_vyuctovani", 0)) != billing["id_vyuctovani"]:
            raise ApiError(400, "Neplatné vyúčtování.")
        popis = (one("popis") or "").strip()
        if not popis:
            raise ApiError(400, "Vyplňte popis výdaje.")
        castka = positive(one("castka_puvodni"), "Částka")
        mena = one("mena_puvodni") or "CZK"
        if mena not in billing["allowed_currencies"]:
            raise ApiError(400, f"Měna {mena} není pro tuto cestu povolena.")
        private = one("je_privatni") == "1"
        participants = [int(x) for x in p.get("participants[]", [])]
        if not private and not participants:
            raise ApiError(400, "Vyberte alespoň jednoho účastníka.")
        wallet_id = int(one("wallet_id")) if one("wallet_id") else None
        if wallet_id is not None and not any(w["wallet_id"] == wallet_id and w["owner"] == user_id for w in billing["wallets"]):
            raise ApiError(400, "Peněženka nepatří vám.")
        skutecna = one("skutecna_castka_kc")
        fields = {
            "popis": popis, "castka_puvodni": castka, "mena_puvodni": mena, "zpusob_platby": one("zpusob_platby") or "karta",
            "je_privatni": 1 if private else 0, "participants": [user_id] if private else participants,
            "wallet_id": wallet_id, "skutecna_castka_kc": positive(skutecna, "Strženo z účtu") if skutecna else None,
        }
        if one("id_polozky"):
            _, item = self.billing_item(user_id, int(one("id_polozky")))
            if item["payer"] != user_id:
                raise ApiError(400, "Výdaj může upravit jen ten, kdo ho zaplatil.")
            self.move_wallet(trip, item, +1)
            item.update(fields)
        else:
            item = dict(fields, id_polozky=self.store.new_id(), datum_nakladu=self.store.today.isoformat(), payer=user_id)
            billing["items"].append(item)
        self.move_wallet(trip, item, -1)
        return {"success": True}

    # ── checklist ───────────────────────────────────────────────────────────

    def api_checklist(self, p, one):
        user_id = self.user()
        action = one("action")
        if action == "search_tasks":
            query = fold(one("query", "").strip())
            return {"success": True, "data": [t for t in self.store.seed["checklist_templates"] if query and query in fold(t["nazev_stitku"])]}
        if action == "add_personal_task":
            trip = self.checklist_trip(user_id, self.store.trip_for(user_id, int(one("cesta_id"))))
            value = (one("task_value") or "").strip()
            if not value:
                raise ApiError(400, "Zadejte název položky.")
            trip["checklist"]["personal"].append({"task_id": self.store.new_id(), "owner": user_id, "nazev_stitku": value})
            return {"success": True}
        task_id = int(one("task_id"))
        trip, task, personal = self.task(user_id, task_id)
        if action == "update_status":
            if personal:
                task["is_done"] = one("je_splneno") == "1"
            elif one("je_splneno") == "1":
                self.store.done.add((user_id, task_id))
            else:
                self.store.done.discard((user_id, task_id))
            return {"success": True}
        if action == "delete_personal_task":
            if not personal:
                raise ApiError(400, "Společný úkol nelze smazat.")
            trip["checklist"]["personal"].remove(task)
            return {"success": True}
        raise ApiError(400, "Neznámá akce.")

    def checklist_trip(self, user_id, trip):
        if not self.store.member(trip, user_id).get("allow_checklist"):
            raise ApiError(400, "Checklist není pro tuto cestu dostupný.")
        return trip

    def task(self, user_id, task_id):
        for trip in self.store.trips.values():
            if not (self.store.member(trip, user_id) or {}).get("allow_checklist"):
                continue
            for task in trip["checklist"]["general"]:
                if task["task_id"] == task_id:
                    return trip, task, False
            for task in trip["checklist"]["personal"]:
                if task["task_id"] == task_id and task["owner"] == user_id:
                    return trip, task, True
        raise ApiError(404, "Úkol nebyl nalezen.")

    # ── attractions, version, calendar, files ───────────────────────────────

    def api_attraction_resolve(self, p, one):
        user_id = self.user(required=False)
        attraction_id = int(one("id"))
        for trip in self.store.trips.values():
            for a in trip.get("attractions", []):
                if a["attraction_id"] != attraction_id:
                    continue
                member = self.store.member(trip, user_id) if user_id else None
                if member and member.get("allow_attractions"):
                    return {"success": True, "mode": "trip", "trip_id": trip["id_cesty"], "attraction_id": attraction_id}
                return {"success": True, "mode": "standalone", "attraction_id": attraction_id,
                        "attraction": self.attraction(a, None), "google_maps_api_key": self.store.seed["google_maps_api_key"]}
        raise ApiError(404, "Atrakce nebyla nalezena.")

    def api_app_version(self, p, one):
        v = self.store.seed["app_version"]
        return dict(v, success=True, apk_url=f"{self.base_url()}files/apk/vylety-{v['version_code']}.apk")

    def calendar(self, one):
        user_id = self.store.calendar_tokens.get(one("token")) if one("token") else int(one("user_id", 0))
        if user_id not in self.store.travelers:
            raise ApiError(404, "Kalendář nebyl nalezen.")
        lines = ["BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Vylety//CZ"]
        for trip in self.store.trips.values():
            if not self.store.member(trip, user_id):
                continue
            for day in self.itinerary(trip):
                for act in day["activities"]:
                    if act["is_continuation"]:
                        continue
                    stamp = lambda ms: datetime.fromtimestamp(ms / 1000, timezone.utc).strftime("%Y%m%dT%H%M%SZ")
                    lines += ["BEGIN:VEVENT", f"UID:{trip['id_cesty']}-{act['activity_id']}@vylety",
                              f"DTSTART:{stamp(act['start_timestamp_ms'])}",
                              f"DTEND:{stamp(act['end_timestamp_ms'] or act['start_timestamp_ms'])}",
                              f"SUMMARY:{act['description']}", f"LOCATION:{act.get('destination') or ''}", "END:VEVENT"]
        lines.append("END:VCALENDAR")
        return ("\r\n".join(lines) + "\r\n").encode("utf-8")

    def file(self, name):
        if name.startswith("img/") and name.endswith(".png"):
            return png(int(hashlib.sha1(name.encode()).hexdigest()[:6], 16)), "image/png"
        if name.startswith("apk/"):
            return apk(self.store.seed["app_version"]), "application/vnd.android.package-archive"
        if name.startswith("doc/"):
            user_id = self.user()
            doc_id = int(name[4:])
            for trip in self.store.trips.values():
                member = self.store.member(trip, user_id)
                for cat, doc in self.all_documents(trip):
                    if doc["document_id"] == doc_id and member and member.get("allow_documents") \
                            and doc.get("owner") in (None, user_id):
                        return document_bytes(doc), doc["file_type"]
        raise ApiError(404, "Soubor nebyl nalezen.")


CZECH_DAYS = ["Pondělí", "Úterý", "Středa", "Čtvrtek", "Pátek", "Sobota", "Neděle"]


def user_info(t):
    return {"traveling_id": t["traveling_id"], "name": t["name"], "email": t["email"], "avatar": t.get("avatar")}


def positive(raw, label):
    try:
        value = float((raw or "").replace(",", "."))
    except ValueError:
        raise ApiError(400, f"{label}: zadejte číslo.")
    if not value > 0:
        raise ApiError(400, f"{label} musí být kladná.")
    return value


def fold(text):
    table = str.maketrans("áčďéěíňóřšťúůýž", "acdeeinorstuuyz")
    return text.lower().translate(table)


def weather(lat, lon, today):
    """Deterministic weather from the coordinates and the day: colder higher north, a daily curve,
    the sky from a hash of place and date; a storm day brings an alert."""
    def code_for(d):
        h = int(hashlib.sha1(f"{round(lat, 1)}:{round(lon, 1)}:{d}".encode()).hexdigest()[:4], 16)
        return [0, 1, 2, 3, 45, 61, 63, 80, 95, 1][h % 10]
    base = 30 - 0.4 * abs(lat) + 9 * math.cos(2 * math.pi * (today.timetuple().tm_yday - 200) / 365)
    hourly = [{"startTime": f"{today.isoformat()}T{h:02d}:00", "temperature": round(base + 4 * math.sin((h - 9) * math.pi / 12), 1),
               "weatherCode": code_for(today)} for h in range(24)]
    daily = []
    for i in range(5):
        d = today + timedelta(days=i)
        daily.append({"startTime": d.isoformat(), "temperatureMax": round(base + 4 - i * 0.5, 1),
                      "temperatureMin": round(base - 4 - i * 0.5, 1), "weatherCode": code_for(d)})
    alerts = [{"event": "Bouřky", "severity": "moderate", "headline": f"Bouřky {d['startTime']}",
               "description": "Očekávají se silné bouřky s nárazy větru."} for d in daily if d["weatherCode"] == 95]
    return {"hourly": hourly, "daily": daily, "alerts": alerts}


def png(color):
    """A 32×32 solid PNG of the colour."""
    rgb = bytes([(color >> 16) & 255, (color >> 8) & 255, color & 255])
    raw = b"".join(b"\x00" + rgb * 32 for _ in range(32))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def pdf(title):
    """A one-page PDF with the title as its text."""
    text = title.encode("ascii", "replace").decode()
    stream = f"BT /F1 18 Tf 72 720 Td ({text}) Tj ET".encode()
    objects = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
               b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
               b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream",
               b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out = io.BytesIO()
    out.write(b"%PDF-1.4\n")
    offsets = []
    for i, body in enumerate(objects, 1):
        offsets.append(out.tell())
        out.write(b"%d 0 obj\n" % i + body + b"\nendobj\n")
    xref = out.tell()
    out.write(b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1))
    for off in offsets:
        out.write(b"%010d 00000 n \n" % off)
    out.write(b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref))
    return out.getvalue()


def document_bytes(doc):
    if doc["kind"] == "pdf":
        return pdf(doc["display_name"])
    if doc["kind"] == "png":
        return png(int(hashlib.sha1(doc["user_file_name"].encode()).hexdigest()[:6], 16))
    return f"{doc['display_name']}\n".encode("utf-8")


def apk(version):
    """A small zip in the APK's place, naming its version."""
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w") as z:
        z.writestr("META-INF/version.txt", f"{version['version_name']} ({version['version_code']})\n")
    return out.getvalue()


def main():
    here = Path(__file__).resolve().parent
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--seed", default=str(here / "seed.json"))
    args = parser.parse_args()
    Handler.store = Store(json.loads(Path(args.seed).read_text(encoding="utf-8")), date.today())
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Výlety server replacement on http://127.0.0.1:{args.port}{API}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
