// Stands in for the app's backend: accounts (register, login, password, codes sent to the outbox),
// the current user's profile and settings, messages, help, feedback, templates, update, wallet
// (flows, cards, banks, withdrawals) and VIP orders.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static stubserver.State.now;
import static stubserver.State.obj;

class AccountApi {

    private static final Random RANDOM = new Random();

    static void register(Backend b, State s) {
        // register, login, forgotten password
        b.route("PUT", "/register", r -> {
            String mobile = mobile(r);
            if (s.userByMobile(mobile) != null) {
                throw new Request.Fail(400, "该手机号已注册");
            }
            return sendCode(s, "register", mobile);
        });
        b.route("POST", "/register", r -> {
            String mobile = mobile(r);
            String password = r.need("password", "请输入密码");
            if (s.userByMobile(mobile) != null) {
                throw new Request.Fail(400, "该手机号已注册");
            }
            checkCode(s, r, "register", mobile);
            State.User u = new State.User();
            u.id = s.nextId();
            u.mobile = mobile;
            u.password = password;
            String name = r.param("name");
            u.name = name == null || name.trim().isEmpty() ? "用户" + mobile.substring(mobile.length() - 4) : name.trim();
            u.created = now();
            s.users.put(u.id, u);
            return login(s, r, u);
        });
        b.route("POST", "/login", r -> {
            String mobile = r.need("mobile", "请输入手机号");
            String password = r.need("password", "请输入密码");
            State.User u = s.userByMobile(mobile);
            if (u == null || !u.password.equals(password)) {
                throw new Request.Fail(400, "手机号或密码错误");
            }
            return login(s, r, u);
        });
        b.route("POST", "/logout", r -> {
            r.needUser();
            s.sessions.remove(r.session);
            r.setCookie = "SESSION=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT";
            return obj();
        });
        b.route("PUT", "/forgot", r -> {
            String mobile = mobile(r);
            if (s.userByMobile(mobile) == null) {
                throw new Request.Fail(400, "该手机号未注册");
            }
            return sendCode(s, "forgot", mobile);
        });
        b.route("POST", "/forgot", r -> {
            String mobile = mobile(r);
            String password = r.need("password", "请输入新密码");
            State.User u = s.userByMobile(mobile);
            if (u == null) {
                throw new Request.Fail(400, "该手机号未注册");
            }
            checkCode(s, r, "forgot", mobile);
            u.password = password;
            return obj();
        });

        // the current user
        b.route("GET", "/user", r -> obj("user", s.userJson(r.needUser(), r.user)));
        b.route("POST", "/user/name", r -> {
            State.User u = r.needUser();
            u.name = r.need("name", "名称不能为空");
            return obj("user", s.userJson(u, u));
        });
        b.route("POST", "/user/avatar", r -> {
            State.User u = r.needUser();
            Request.Upload file = r.files.get("avatar");
            if (file == null || file.size == 0) {
                throw new Request.Fail(400, "请选择头像图片");
            }
            u.avatar = s.fileUrl(file.name);
            return obj("user", s.userJson(u, u));
        });
        b.route("PUT", "/user/email", r -> {
            r.needUser();
            String email = email(r);
            if (taken(s, email, r.user, true)) {
                throw new Request.Fail(400, "该邮箱已被使用");
            }
            return sendCode(s, "email", email);
        });
        b.route("POST", "/user/email", r -> {
            State.User u = r.needUser();
            String email = email(r);
            if (taken(s, email, u, true)) {
                throw new Request.Fail(400, "该邮箱已被使用");
            }
            checkCode(s, r, "email", email);
            u.email = email;
            return obj("user", s.userJson(u, u));
        });
        b.route("PUT", "/user/mobile", r -> {
            r.needUser();
            String mobile = mobile(r);
            if (taken(s, mobile, r.user, false)) {
                throw new Request.Fail(400, "该手机号已被使用");
            }
            return sendCode(s, "mobile", mobile);
        });
        b.route("POST", "/user/mobile", r -> {
            State.User u = r.needUser();
            String mobile = mobile(r);
            if (taken(s, mobile, u, false)) {
                throw new Request.Fail(400, "该手机号已被使用");
            }
            checkCode(s, r, "mobile", mobile);
            u.mobile = mobile;
            return obj("user", s.userJson(u, u));
        });
        b.route("POST", "/user/password", r -> {
            State.User u = r.needUser();
            String current = r.need("current", "请输入当前密码");
            String password = r.need("password", "请输入新密码");
            if (!u.password.equals(current)) {
                throw new Request.Fail(400, "当前密码不正确");
            }
            if (!password.equals(r.param("confirm") == null ? null : r.param("confirm").trim())) {
                throw new Request.Fail(400, "两次输入的密码不一致");
            }
            u.password = password;
            return obj();
        });
        b.route("GET", "/user/setting", r -> obj("push", String.valueOf(r.needUser().push)));
        b.route("POST", "/user/setting", r -> {
            State.User u = r.needUser();
            if (r.param("push") != null) {
                u.push = Boolean.parseBoolean(r.param("push").trim());
            }
            return obj("push", String.valueOf(u.push));
        });

        // messages
        b.route("GET", "/user/message", r -> {
            State.User u = r.needUser();
            List<State.Message> mine = new ArrayList<>();
            int unread = 0;
            for (State.Message m : State.newestFirst(s.messages)) {
                if (m.userId.equals(u.id)) {
                    mine.add(m);
                    if ("unread".equals(m.state)) {
                        unread++;
                    }
                }
            }
            return obj("messages", State.each(State.page(mine, r, 10), s::messageJson), "badge", unread);
        });
        b.route("GET", "/user/message/*", r -> {
            State.User u = r.needUser();
            for (State.Message m : s.messages) {
                if (m.id.equals(r.var(0)) && m.userId.equals(u.id)) {
                    m.state = "read";
                    return obj("message", s.messageJson(m));
                }
            }
            throw new Request.Fail(404, "消息不存在");
        });

        // help, feedback, templates, update
        b.route("GET", "/help", r -> obj("categories", s.data.help));
        b.route("GET", "/help/*", r -> {
            for (State.HelpCategory c : s.data.help) {
                for (State.Help h : c.helps) {
                    if (h.id.equals(r.var(0))) {
                        return obj("help", h);
                    }
                }
            }
            throw new Request.Fail(404, "帮助内容不存在");
        });
        b.route("POST", "/feedback", r -> {
            State.User u = r.needUser();
            State.Feedback f = new State.Feedback();
            f.userId = u.id;
            f.content = r.need("content", "请输入反馈内容");
            f.name = r.param("name");
            f.contact = r.param("contact");
            f.created = now();
            s.feedbacks.add(f);
            return obj();
        });
        b.route("GET", "/template/*", r -> {
            State.Paper p = s.data.templates.get(r.var(0));
            if (p == null) {
                throw new Request.Fail(404, "内容不存在");
            }
            return obj("template", p);
        });
        b.route("GET", "/update", r -> obj("version", s.data.version, "client", s.data.client));

        // wallet
        b.route("GET", "/user/wallet", r -> {
            State.User u = r.needUser();
            return obj("balance", u.balance, "flows", flows(s, u, r));
        });
        b.route("GET", "/user/wallet/flow", r -> obj("flows", flows(s, r.needUser(), r)));
        b.route("GET", "/user/wallet/card", r -> {
            State.User u = r.needUser();
            List<Map<String, Object>> list = new ArrayList<>();
            for (State.Card c : s.cards) {
                if (c.userId.equals(u.id)) {
                    list.add(s.cardJson(c));
                }
            }
            return obj("cards", list);
        });
        b.route("POST", "/user/wallet/card", r -> {
            State.User u = r.needUser();
            State.Card c = new State.Card();
            c.account = r.need("account", "请输入卡号");
            c.name = r.need("name", "请输入持卡人姓名");
            c.bankId = r.need("bank_id", "请选择银行");
            if (s.bank(c.bankId) == null) {
                throw new Request.Fail(400, "请选择银行");
            }
            c.branch = r.param("branch");
            c.id = s.nextId();
            c.userId = u.id;
            s.cards.add(c);
            return obj("card", s.cardJson(c));
        });
        b.route("POST", "/user/wallet/card/*", r -> {
            State.Card c = card(s, r);
            if (r.param("bank_id") != null) {
                if (s.bank(r.param("bank_id")) == null) {
                    throw new Request.Fail(400, "请选择银行");
                }
                c.bankId = r.param("bank_id");
            }
            if (r.param("account") != null) {
                c.account = r.need("account", "请输入卡号");
            }
            if (r.param("name") != null) {
                c.name = r.need("name", "请输入持卡人姓名");
            }
            if (r.param("branch") != null) {
                c.branch = r.param("branch");
            }
            return obj("card", s.cardJson(c));
        });
        b.route("DELETE", "/user/wallet/card/*", r -> {
            s.cards.remove(card(s, r));
            return obj();
        });
        b.route("GET", "/user/wallet/bank", r -> {
            return obj("banks", State.each(s.data.banks, s::bankJson));
        });
        b.route("POST", "/user/wallet/withdraw/apply", r -> {
            State.User u = r.needUser();
            String text = r.need("amount", "请输入提现金额");
            double amount;
            try {
                amount = State.money(Double.parseDouble(text));
            } catch (NumberFormatException e) {
                throw new Request.Fail(400, "提现金额格式不正确");
            }
            if (!(amount > 0)) {
                throw new Request.Fail(400, "提现金额必须大于0");
            }
            String cardId = r.need("card_id", "请选择银行卡");
            State.Card card = null;
            for (State.Card c : s.cards) {
                if (c.id.equals(cardId) && c.userId.equals(u.id)) {
                    card = c;
                }
            }
            if (card == null) {
                throw new Request.Fail(400, "请选择银行卡");
            }
            if (amount > u.balance) {
                throw new Request.Fail(400, "提现金额超过可提现余额");
            }
            State.Withdraw w = new State.Withdraw();
            w.id = s.nextId();
            w.userId = u.id;
            w.amount = amount;
            w.name = card.name;
            w.account = card.account;
            w.branch = card.branch;
            w.created = now();
            s.withdraws.add(w);
            u.balance = State.money(u.balance - amount);
            State.Bank bank = s.bank(card.bankId);
            String to = (bank == null ? "" : bank.name) + "(尾号" + tail(card.account) + ")";
            s.flow(u.id, -amount, "提现到" + to);
            // the withdraw history opens /user/message/{withdrawId}, so the message has that id
            State.Message m = s.message(u.id, "system", w.id, "提现申请已提交",
                    "您申请提现" + String.format("%.2f", amount) + "元到" + to + "，正在处理中。", null);
            m.id = w.id;
            return obj("withdraw", s.withdrawJson(w));
        });
        b.route("GET", "/user/wallet/withdraw", r -> {
            State.User u = r.needUser();
            List<State.Withdraw> mine = new ArrayList<>();
            for (State.Withdraw w : State.newestFirst(s.withdraws)) {
                if (w.userId.equals(u.id)) {
                    mine.add(w);
                }
            }
            return obj("withdraws", State.each(State.page(mine, r, 10), s::withdrawJson));
        });

        // VIP
        b.route("GET", "/vip/product", r -> {
            List<State.Product> sorted = new ArrayList<>(s.data.products);
            Collections.sort(sorted, (x, y) -> Integer.compare(x.index, y.index));
            return obj("products", State.each(sorted, s::productJson));
        });
        b.route("POST", "/user/order", r -> {
            State.User u = r.needUser();
            State.Product p = product(s, r.need("product", "请选择产品"));
            State.Order o = new State.Order();
            o.id = s.nextId();
            o.userId = u.id;
            o.productId = p.id;
            o.name = p.name;
            o.price = p.price;
            o.state = "new";
            o.created = now();
            s.orders.add(o);
            return obj("order", s.orderJson(o));
        });
        b.route("POST", "/user/order/*/pay", r -> {
            State.User u = r.needUser();
            State.Order o = null;
            for (State.Order x : s.orders) {
                if (x.id.equals(r.var(0)) && x.userId.equals(u.id)) {
                    o = x;
                }
            }
            if (o == null) {
                throw new Request.Fail(404, "订单不存在");
            }
            if (!"new".equals(o.state)) {
                throw new Request.Fail(400, "订单已支付");
            }
            o.payno = r.need("payno", "支付未完成");
            o.payment = o.price;
            o.state = "accept";
            long now = now();
            u.vipExpired = Math.max(now, u.vipExpired) + product(s, o.productId).days * 86400L;
            u.vipRenewed = now;
            return obj("order", s.orderJson(o));
        });
    }

    // ---- helpers ----

    private static Map<String, Object> login(State s, Request r, State.User u) {
        String token = Backend.newToken();
        s.sessions.put(token, u.id);
        r.setCookie = "SESSION=" + token + "; Path=/";
        return obj("user", s.userJson(u, u));
    }

    private static String mobile(Request r) {
        String mobile = r.need("mobile", "请输入手机号");
        if (!mobile.matches("1\\d{10}")) {
            throw new Request.Fail(400, "手机号格式不正确");
        }
        return mobile;
    }

    private static String email(Request r) {
        String email = r.need("email", "请输入邮箱");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Request.Fail(400, "邮箱格式不正确");
        }
        return email;
    }

    /** Whether another user already has this mobile (or email). */
    private static boolean taken(State s, String value, State.User me, boolean email) {
        for (State.User u : s.users.values()) {
            if (!u.id.equals(me.id) && value.equals(email ? u.email : u.mobile)) {
                return true;
            }
        }
        return false;
    }

    private static final Map<String, String> PURPOSES = new LinkedHashMap<>();

    static {
        PURPOSES.put("register", "注册");
        PURPOSES.put("forgot", "找回密码");
        PURPOSES.put("mobile", "绑定手机");
        PURPOSES.put("email", "绑定邮箱");
    }

    /** "Sends" a code: it goes to the outbox and is printed. */
    private static Map<String, Object> sendCode(State s, String purpose, String target) {
        State.Code c = new State.Code();
        c.purpose = purpose;
        c.target = target;
        c.code = String.format("%06d", RANDOM.nextInt(1000000));
        c.created = now();
        s.outbox.add(c);
        System.out.println("[stubserver outbox] " + PURPOSES.get(purpose) + "验证码 -> " + target + ": " + c.code);
        return obj();
    }

    /** The param verify must equal the last unused code sent for this purpose to this target. */
    private static void checkCode(State s, Request r, String purpose, String target) {
        String verify = r.need("verify", "请输入验证码");
        for (State.Code c : State.newestFirst(s.outbox)) {
            if (c.purpose.equals(purpose) && c.target.equals(target)) {
                if (c.used || !c.code.equals(verify)) {
                    break;
                }
                c.used = true;
                return;
            }
        }
        throw new Request.Fail(400, "验证码错误");
    }

    private static List<Map<String, Object>> flows(State s, State.User u, Request r) {
        List<State.Flow> mine = new ArrayList<>();
        for (State.Flow f : State.newestFirst(s.flows)) {
            if (f.userId.equals(u.id)) {
                mine.add(f);
            }
        }
        return State.each(State.page(mine, r, 10), s::flowJson);
    }

    private static State.Card card(State s, Request r) {
        State.User u = r.needUser();
        for (State.Card c : s.cards) {
            if (c.id.equals(r.var(0))) {
                if (!c.userId.equals(u.id)) {
                    throw new Request.Fail(403, "无权操作该银行卡");
                }
                return c;
            }
        }
        throw new Request.Fail(404, "银行卡不存在");
    }

    private static State.Product product(State s, String id) {
        for (State.Product p : s.data.products) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        throw new Request.Fail(404, "产品不存在");
    }

    private static String tail(String account) {
        return account.length() <= 4 ? account : account.substring(account.length() - 4);
    }
}
